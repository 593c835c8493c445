/*
 * Turns editor offsets into line/column Position values for the current selection and the visible
 * area, and finds the editor that belongs to an action's data context. getSelection reads the
 * selection model inside a read action, while getVisibleRange runs calculateVisibleRange on the
 * EDT and blocks the caller until it finishes. Both convert offsets through toPosition. Editor
 * lookup tries the data context first and falls back to the project.
 */
package com.github.cyvotia.util

import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.Position
import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.Selection
import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.VisibleRange
import com.github.cyvotia.platform.utils.currentEditor
import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.util.getApplication

fun Editor.getSelection(): Selection? = getApplication().runReadAction(Computable {
    if (!this.selectionModel.hasSelection()) {
        // No selection gives null, not an empty range at the caret.
        null
    } else {
        val selectionStart = this.selectionModel.selectionStart
        val selectionEnd = this.selectionModel.selectionEnd
        Selection(selectionStart.toPosition(this.document), selectionEnd.toPosition(this.document))
    }
})

/**
 * Yields null whenever calculateVisibleRange returns null.
 */
fun Editor.getVisibleRange(): VisibleRange? = runOnEdtAndWait { calculateVisibleRange() }?.let {
    VisibleRange(it.startOffset.toPosition(this.document), it.endOffset.toPosition(this.document))
}

private fun Int.toPosition(document: Document): Position {
    val line = document.getLineNumber(this)
    return Position(line, this - document.getLineStartOffset(line))
}

/**
 * The project-level lookup runs only when the data context yields no editor.
 */
fun Project.getCurrentEditor(dataContext: DataContext): Editor? = dataContext.getCurrentEditor(
    default = { currentEditor }
)

@JvmName("currentEditorOf")
fun getCurrentEditor(project: Project, dataContext: DataContext): Editor? = project.getCurrentEditor(dataContext)

@JvmName("currentEditorOrDefault")
fun getCurrentEditor(dataContext: DataContext, default: () -> Editor?): Editor? = dataContext.getCurrentEditor(default)

/**
 * Tries EDITOR first, then FILE_EDITOR, then LAST_ACTIVE_FILE_EDITOR, keeping only TextEditor
 * instances, so non-text editors are skipped; default is invoked only if all of these fail.
 */
fun DataContext.getCurrentEditor(default: () -> Editor? = { null }): Editor? = getData(CommonDataKeys.EDITOR) ?: listOf(
    PlatformCoreDataKeys.FILE_EDITOR, PlatformDataKeys.LAST_ACTIVE_FILE_EDITOR
).mapNotNull { getData(it) }.filterIsInstance<TextEditor>().map { it.editor }.firstOrNull() ?: default()
