package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile

/*
 * Forwards editor open, selection and close events for non-binary files to the FileListener.
 * Only opened files get their initial visible range computed.
 */
class PlatformFileEditorListener(
    private val listener: FileListener,
    private val wrapper: PlatformProjectWrapper
) : FileEditorManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        // skip binary files
        if (file.fileType.isBinary) return

        // Passing true captures the visible range at open time; select and close events never do.
        listener.fileOpened(wrapper.editorFile(file, source, true))
    }

    override fun selectionChanged(event: FileEditorManagerEvent) {
        // A selection change with no new file returns without notifying the listener.
        val file = event.newFile ?: return

        // skip binary files
        if (file.fileType.isBinary) return

        listener.fileSelected(wrapper.editorFile(file, event.manager, false))
    }

    override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        // skip binary files
        if (file.fileType.isBinary) return

        listener.fileClosed(wrapper.editorFile(file, source, false))
    }
}
