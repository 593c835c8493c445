// Stand-in for the IntelliJ Platform's InlineCompletionSession: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Disposer

/** One run of inline completion in an editor: the provider asked, its variants, the active one and its context. */
class InlineCompletionSession internal constructor(
    val editor: Editor,
    val provider: InlineCompletionProvider,
    val context: InlineCompletionContext,
    val request: InlineCompletionRequest,
) : Disposable {
    @Volatile internal var variants: List<InlineCompletionVariant.Snapshot> = emptyList()
    @Volatile internal var activeIndex: Int = -1
    @Volatile var isDisposed: Boolean = false
        private set

    init { Disposer.register(this, context) }

    /** Whether a variant is shown. */
    val isActive: Boolean get() = activeIndex >= 0 && !isDisposed

    internal val activeVariant: InlineCompletionVariant.Snapshot? get() = variants.getOrNull(activeIndex)

    /** The variants as computed so far, or null before the provider answered. */
    fun capture(): Snapshot? {
        val list = variants
        if (list.isEmpty()) return null
        val active = activeIndex.coerceIn(0, list.size - 1)
        return Snapshot(list.mapIndexed { i, v -> v.copy(isActive = i == active) }, active)
    }

    override fun dispose() { isDisposed = true }

    class Snapshot(val variants: List<InlineCompletionVariant.Snapshot>, val activeVariantIndex: Int) {
        val activeVariant: InlineCompletionVariant.Snapshot get() = variants[activeVariantIndex]
        val variantsNumber: Int get() = variants.size
        val nonEmptyVariantsNumber: Int get() = variants.count { !it.isEmpty }
    }

    companion object {
        @JvmStatic
        fun getOrNull(editor: Editor): InlineCompletionSession? = InlineCompletion.getHandlerOrNull(editor)?.session
    }
}
