/*
 * Adapts an IntelliJ project to the recent-files Project interface. It reports the active file's
 * URI, takes a snapshot of all open files, and forwards editor open, close and selection events to
 * a FileListener. Each file is wrapped as an EditorFile. That wrapper carries a URI, a timestamp,
 * an optional initial visible range, and a hook that reports the visible range as the user
 * scrolls. Binary files are dropped from listener events but are still included in the open-files
 * snapshot.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.platform.utils.getCurrentEditor
import com.github.cyvotia.platform.utils.getFile
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.getVisibleLogicalPositionRange
import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.platform.utils.subscribe
import com.github.cyvotia.platform.utils.LogicalPositionRange
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.VirtualFile
import java.time.Instant

/**
 * Equality and hashing follow the wrapped platform project, because it is the only constructor
 * property.
 */
internal data class PlatformProjectWrapper(private val project: com.intellij.openapi.project.Project) : Project {
    override fun getActiveFileUri(): String? {
        // Yields null when there is no current editor or the editor has no file, since each step
        // short-circuits through safe calls.
        return getCurrentEditor(project)?.let { getFile(it)?.let { file -> getUri(file) } }
    }

    override fun getAllOpenFiles(): List<EditorFile> {
        val fileEditorManager = FileEditorManager.getInstance(project)
        // Binary files are not filtered out here, unlike in the listener callbacks, and no initial
        // visible range is requested, so that value is null for every entry.
        return fileEditorManager.openFiles.map { editorFile(it, fileEditorManager) }
    }

    override fun addFileListener(listener: FileListener) {
        project.subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                // Only the open event asks for the initial visible range; close and selection
                // events leave it null.
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                    if (file.fileType.isBinary) return
                    listener.fileOpened(editorFile(file, source, canGetInitialVisibleRange = true))
                }

                override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                    if (file.fileType.isBinary) return
                    listener.fileClosed(editorFile(file, source))
                }

                override fun selectionChanged(event: FileEditorManagerEvent) {
                    // Nothing is forwarded when the selection change leaves no file selected.
                    val file = event.newFile ?: return
                    if (file.fileType.isBinary) return
                    listener.fileSelected(editorFile(file, event.manager))
                }
            }
        )
    }

    private fun editorFile(
        file: VirtualFile,
        manager: FileEditorManager,
        canGetInitialVisibleRange: Boolean = false
    ) =
        object : EditorFile {
            // These values are computed once when the wrapper is built, so they reflect the file
            // at wrapping time.
            override val uri: String = getUri(file)
            // A failing timestamp read falls back to Instant.EPOCH instead of throwing.
            override val modifiedAt: Instant = runCatching {
                Instant.ofEpochMilli(file.getTimeStamp())
            }.getOrDefault(Instant.EPOCH)
            override val initialVisibleRange: LogicalPositionRange? =
                if (canGetInitialVisibleRange) {
                    // Uses the first text editor open for the file; if there is none, or its range
                    // is unavailable, the result is null.
                    manager.getEditors(file).filterIsInstance<TextEditor>().firstOrNull()
                        ?.editor?.getVisibleLogicalPositionRange()
                } else {
                    null
                }

            override fun addVisibleRangeListener(listener: (LogicalPositionRange) -> Unit) {
                // Listeners are attached on the event dispatch thread, and only to editors that
                // exist for the file when this runs.
                runOnEdt {
                    manager.getEditors(file).forEach { editor ->
                        if (editor !is TextEditor) return@forEach
                        editor.editor.scrollingModel.addVisibleAreaListener { event ->
                            val range = event.editor.getVisibleLogicalPositionRange()
                            // Scroll events whose range cannot be computed are dropped, so the
                            // callback only ever receives non-null ranges.
                            if (range != null) {
                                listener(range)
                            }
                        }
                    }
                }
            }
        }
}
