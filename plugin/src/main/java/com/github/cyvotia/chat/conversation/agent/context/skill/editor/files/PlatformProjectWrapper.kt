/*
 * Exposes an IntelliJ project through the Project interface: the active file's URI, EditorFile
 * wrappers for the open files, and a FileListener subscribed to editor-manager events. Those
 * events go through PlatformFileEditorListener, which builds its EditorFiles with editorFile.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.platform.utils.getCurrentEditor
import com.github.cyvotia.platform.utils.getFile
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.subscribe
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile

/**
 * As a data class, two wrappers around the same project compare equal.
 */
data class PlatformProjectWrapper(
    private val project: com.intellij.openapi.project.Project
) : Project {
    override fun getActiveFileUri(): String? =
        getCurrentEditor(project)?.getFile()?.getUri()

    override fun getAllOpenFiles(): List<EditorFile> {
        val manager = FileEditorManager.getInstance(project)

        // Files listed here get no initial visible range, because the flag keeps its false
        // default.
        return manager.openFiles.map { file -> editorFile(file, manager) }
    }

    override fun addFileListener(listener: FileListener) {
        project.subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            PlatformFileEditorListener(listener, this)
        )
    }

    // The initial visible range is only computed when canGetInitialVisibleRange is set, which the
    // listener does for opened files but not for selected or closed ones.
    internal fun editorFile(file: VirtualFile, manager: FileEditorManager, canGetInitialVisibleRange: Boolean = false) =
        EditorFileImpl(file, canGetInitialVisibleRange, manager)
}
