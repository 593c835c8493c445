/*
 * Adapts a platform VirtualFile and its FileEditorManager to EditorFile. The URI, the modification
 * time and, when allowed, the initial visible range are read once at construction.
 * addVisibleRangeListener hooks scrolling of the file's text editors on the EDT.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.platform.utils.LogicalPositionRange
import com.github.cyvotia.platform.utils.getUri
import com.github.cyvotia.platform.utils.getVisibleLogicalPositionRange
import com.github.cyvotia.platform.utils.runOnEdt
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.VirtualFile
import java.time.Instant

internal class EditorFileImpl(
    private val file: VirtualFile,
    canGetInitialVisibleRange: Boolean,
    private val manager: FileEditorManager,
) : EditorFile {
    override val uri = file.getUri()
    /**
     * Any failure reading the timestamp falls back to Instant.EPOCH instead of escaping from the
     * constructor.
     */
    override val modifiedAt = try {
        Instant.ofEpochMilli(file.timeStamp)
    } catch (e: Throwable) {
        Instant.EPOCH
    }
    override val initialVisibleRange = if (canGetInitialVisibleRange) {
        // Reads the range from this file's selected text editor; null when it has none.
        (manager.getSelectedEditor(file) as? TextEditor)?.editor?.getVisibleLogicalPositionRange()
    } else null

    override fun addVisibleRangeListener(listener: (range: LogicalPositionRange) -> Unit) {
        runOnEdt {
            manager.getEditors(file)
                .filterIsInstance<TextEditor>()
                .forEach {
                    // Only text editors open when this block runs get the listener, and null
                    // visible ranges are not passed on.
                    it.editor.scrollingModel.addVisibleAreaListener { event ->
                        event.editor.getVisibleLogicalPositionRange()?.let(listener)
                    }
                }
        }
    }
}
