/*
 * Adapts an IntelliJ platform project to the Project interface. It reads the current editor's file
 * URI, wraps each VirtualFile as an EditorFile through the private editorFile extension, and
 * forwards editor-manager open, select and close events to a FileListener, skipping binary file
 * types. Only the open event builds an EditorFile with an initial visible range; all other paths
 * leave it null.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.platform.utils.LogicalPositionRange
import com.github.cyvotia.platform.utils.getCurrentEditor
import com.github.cyvotia.platform.utils.getFile
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.getVisibleLogicalPositionRange
import com.github.cyvotia.platform.utils.subscribe
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project as PlatformProject
import com.intellij.openapi.vfs.VirtualFile

import java.time.Instant

/**
 * Default implementation of the Project interface that delegates to the
 * IntelliJ platform project.
 */
internal data class PlatformProjectWrapper(private val project: PlatformProject) : Project {
    /**
     * Returns null when there is no current editor or that editor has no file.
     */
    override fun getActiveFileUri(): String? {
        val editor = project.getCurrentEditor() ?: return null
        val file = editor.getFile() ?: return null
        return file.getUri()
    }

    override fun getAllOpenFiles(): List<EditorFile> {
        val fileEditorManager = FileEditorManager.getInstance(project)
        // Uses the default canGetInitialVisibleRange of false, so these files report a null
        // initialVisibleRange.
        return fileEditorManager.openFiles.map { it.editorFile(fileEditorManager) }
    }

    override fun addFileListener(listener: FileListener) {
        project.subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                    // Only opening captures an initial range, taken from the selected text editor
                    // for that file when the event fires.
                    if (file.fileType.isBinary) return
                    listener.fileOpened(file.editorFile(source, canGetInitialVisibleRange = true))
                }

                override fun selectionChanged(event: FileEditorManagerEvent) {
                    // When the selection moves to no file, newFile is null and the listener is not
                    // called.
                    val newFile = event.newFile ?: return
                    if (newFile.fileType.isBinary) return
                    listener.fileSelected(newFile.editorFile(event.manager))
                }

                override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                    if (file.fileType.isBinary) return
                    listener.fileClosed(file.editorFile(source))
                }
            }
        )
    }

    /**
     * Converts this VirtualFile to an EditorFile.
     */
    private fun VirtualFile.editorFile(
        manager: FileEditorManager,
        canGetInitialVisibleRange: Boolean = false
    ): EditorFile = object : EditorFile {
        override val uri: String = this@editorFile.getUri()
        // Any exception while reading the VirtualFile timestamp (epoch milliseconds) falls back to
        // Instant.EPOCH instead of failing the wrapper.
        override val modifiedAt: Instant = runCatching {
            Instant.ofEpochMilli(this@editorFile.timeStamp)
        }.getOrDefault(Instant.EPOCH)

        // A selected editor that is not a TextEditor, or no selected editor, gives a null range.
        override val initialVisibleRange: LogicalPositionRange? =
            if (canGetInitialVisibleRange) {
                (manager.getSelectedEditor(this@editorFile) as? TextEditor)?.editor?.getVisibleLogicalPositionRange()
            } else null

        override fun addVisibleRangeListener(listener: (LogicalPositionRange) -> Unit) {
            // Only editors open for this file at call time get a listener; with two text editors
            // on one file, the callback fires for scrolls in either.
            manager.getEditors(this@editorFile).forEach { editor ->
                if (editor is TextEditor) {
                    // Scroll events whose visible range resolves to null are dropped rather than
                    // passed on.
                    editor.editor.scrollingModel.addVisibleAreaListener { e ->
                        e.editor.getVisibleLogicalPositionRange()?.let { listener(it) }
                    }
                }
            }
        }
    }
}
