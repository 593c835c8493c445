/*
 * Keeps the range highlighters it adds to the editor's markup model. Showing always clears the
 * previous ones first, so at most one is held.
 */
package com.github.cyvotia.nes.ui

import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsResult
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.JBColor

/** Marks the lines a next-edit suggestion would change. */
class NextEditSuggestionsLineHighlighter(private val editor: Editor) {
    private val highlighters = ArrayList<RangeHighlighter>()

    fun showHighlighters(suggestion: NextEditSuggestionsResult.NextEditSuggestions) {
        hideHighlighters()
        val document = editor.document
        if (document.lineCount == 0) return
        val first = suggestion.range.start.line.coerceIn(0, document.lineCount - 1)
        val last = suggestion.range.end.line.coerceIn(first, document.lineCount - 1)
        // JBColor uses the first color in light themes and the second in dark ones.
        val attributes = TextAttributes().apply { backgroundColor = JBColor(0xE6F0FF, 0x25324D) }
        highlighters += editor.markupModel.addRangeHighlighter(
            document.getLineStartOffset(first), document.getLineEndOffset(last), 2999, attributes, HighlighterTargetArea.LINES_IN_RANGE
        )
    }

    fun hideHighlighters() {
        highlighters.filter { it.isValid }.forEach { editor.markupModel.removeHighlighter(it) }
        highlighters.clear()
    }
}
