/*
 * After the platform's default handling of inserting a variant's next word or line, applies once
 * any replacement stored for that variant in CopilotInlineCompletionVariantState. The replacement
 * is then removed, and the caret keeps its place relative to the text around it.
 */
package com.github.cyvotia.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestionUpdateManager.UpdateResult
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant.Snapshot
import com.intellij.openapi.editor.Editor

class CopilotInlineCompletionSuggestionUpdateManager : InlineCompletionSuggestionUpdateManager.Default() {
    override fun onInsertNextWord(
        event: InlineCompletionEvent.InsertNextWord,
        variant: Snapshot,
    ): UpdateResult = super.onInsertNextWord(event, variant).also {
        // The default update result is computed first and returned unchanged; the outdent only
        // edits the editor afterwards.
        outdent(event.editor, variant)
    }

    override fun onInsertNextLine(
        event: InlineCompletionEvent.InsertNextLine,
        variant: Snapshot,
    ): UpdateResult = super.onInsertNextLine(event, variant).also {
        outdent(event.editor, variant)
    }

    // Applies the pending replacement once and keeps the caret at the same position relative to the text
    private fun outdent(editor: Editor, variant: Snapshot) {
        CopilotInlineCompletionVariantState.getReplaceAfterInsertion(variant.data)?.let {
            // For a caret at or after endOffset, this takes off the removed length and adds the
            // new one. For example, caret 20, range 10 to 14 and a replacement of length 2 give 20
            // - 14 + 10 + 2 = 18.
            val shift = editor.caretModel.offset - it.endOffset + it.startOffset + it.replaceWith.length
            editor.caretModel.moveToOffset(it.startOffset)
            editor.document.deleteString(it.startOffset, it.endOffset)
            editor.document.insertString(it.startOffset, it.replaceWith)
            editor.caretModel.moveToOffset(shift)
            CopilotInlineCompletionVariantState.removeReplaceAfterInsertion(variant.data)
        }
    }

    companion object {
        val INSTANCE: CopilotInlineCompletionSuggestionUpdateManager = CopilotInlineCompletionSuggestionUpdateManager()
    }
}
