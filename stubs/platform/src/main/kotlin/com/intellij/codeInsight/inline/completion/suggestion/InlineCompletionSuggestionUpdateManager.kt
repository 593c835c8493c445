// Stand-in for the IntelliJ Platform's InlineCompletionSuggestionUpdateManager: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion.suggestion

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionSkipTextElement
import com.intellij.openapi.editor.Editor

/**
 * Updates the shown variant on an event instead of asking the provider again. Called on the EDT inside a write command
 * (the partial insertions change the document and move the caret).
 */
interface InlineCompletionSuggestionUpdateManager {
    fun update(event: InlineCompletionEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult

    sealed interface UpdateResult {
        class Changed(val snapshot: InlineCompletionVariant.Snapshot) : UpdateResult
        object Same : UpdateResult
        object Invalidated : UpdateResult
    }

    /**
     * Typing the next characters of the suggestion keeps it (shortened); "insert next word / line" insert that part at the
     * caret and keep the rest; anything else invalidates it.
     */
    open class Default : InlineCompletionSuggestionUpdateManager {
        override fun update(event: InlineCompletionEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult = when (event) {
            is InlineCompletionEvent.DocumentChange -> onDocumentChange(event, variant)
            is InlineCompletionEvent.InsertNextWord -> onInsertNextWord(event, variant)
            is InlineCompletionEvent.InsertNextLine -> onInsertNextLine(event, variant)
            is InlineCompletionEvent.LookupChange -> onLookupEvent(event, variant)
            is InlineCompletionEvent.DirectCall -> onDirectCall(event, variant)
            else -> onCustomEvent(event, variant)
        }

        open fun onDocumentChange(event: InlineCompletionEvent.DocumentChange, variant: InlineCompletionVariant.Snapshot): UpdateResult {
            val typed = event.typing.typed
            val first = variant.elements.firstOrNull() ?: return UpdateResult.Invalidated
            if (typed.isEmpty() || first is InlineCompletionSkipTextElement || !first.text.startsWith(typed)) return UpdateResult.Invalidated
            val rest = first.text.substring(typed.length)
            val elements = if (rest.isEmpty()) variant.elements.drop(1) else listOf(first.withText(rest)) + variant.elements.drop(1)
            if (elements.all { it.text.isEmpty() || it is InlineCompletionSkipTextElement }) return UpdateResult.Invalidated
            return UpdateResult.Changed(variant.copy(elements = elements))
        }

        open fun onLookupEvent(event: InlineCompletionEvent.LookupChange, variant: InlineCompletionVariant.Snapshot): UpdateResult = UpdateResult.Same

        open fun onDirectCall(event: InlineCompletionEvent.DirectCall, variant: InlineCompletionVariant.Snapshot): UpdateResult = UpdateResult.Invalidated

        open fun onCustomEvent(event: InlineCompletionEvent, variant: InlineCompletionVariant.Snapshot): UpdateResult = UpdateResult.Invalidated

        open fun onInsertNextWord(event: InlineCompletionEvent.InsertNextWord, variant: InlineCompletionVariant.Snapshot): UpdateResult =
            insertPrefix(event.editor, variant) { text -> WORD.find(text)?.value?.length ?: 1 }

        open fun onInsertNextLine(event: InlineCompletionEvent.InsertNextLine, variant: InlineCompletionVariant.Snapshot): UpdateResult =
            insertPrefix(event.editor, variant) { text ->
                val from = if (text.startsWith("\n")) 1 else 0
                text.indexOf('\n', from).let { if (it < 0) text.length else it }
            }

        /** Inserts at the caret the first [take] characters of the first text element (passing over skipped text first). */
        protected fun insertPrefix(editor: Editor, variant: InlineCompletionVariant.Snapshot, take: (String) -> Int): UpdateResult {
            val elements = variant.elements.toMutableList<InlineCompletionElement>()
            var offset = editor.caretModel.offset
            while (elements.isNotEmpty() && (elements[0] is InlineCompletionSkipTextElement || elements[0].text.isEmpty())) {
                offset += elements.removeAt(0).text.length
            }
            offset = offset.coerceAtMost(editor.document.textLength)
            if (elements.isEmpty()) {
                editor.caretModel.moveToOffset(offset)
                return UpdateResult.Changed(variant.copy(elements = emptyList()))
            }
            val first = elements[0]
            val n = take(first.text).coerceIn(1, first.text.length)
            editor.document.insertString(offset, first.text.substring(0, n))
            offset += n
            val rest = first.text.substring(n)
            if (rest.isEmpty()) elements.removeAt(0) else elements[0] = first.withText(rest)
            editor.caretModel.moveToOffset(offset)
            return UpdateResult.Changed(variant.copy(elements = elements))
        }

        companion object {
            private val WORD = Regex("^\\s*(?:\\w+|[^\\w\\s]+)")

            @JvmField val INSTANCE: Default = Default()
        }
    }
}
