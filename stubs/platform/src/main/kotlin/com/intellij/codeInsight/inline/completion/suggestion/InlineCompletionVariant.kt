// Stand-in for the IntelliJ Platform's InlineCompletionVariant: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion.suggestion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.coroutines.flow.Flow

/** One alternative of a suggestion: its data (the provider's own keys) and its elements, computed as a flow. */
interface InlineCompletionVariant {
    val data: UserDataHolderBase
    val elements: Flow<InlineCompletionElement>

    /** A variant as computed so far. */
    class Snapshot(
        val data: UserDataHolderBase,
        val elements: List<InlineCompletionElement>,
        val index: Int,
        val state: State,
        val isActive: Boolean = false,
    ) {
        val isEmpty: Boolean get() = elements.all { it.text.isEmpty() }

        fun copy(
            elements: List<InlineCompletionElement> = this.elements,
            state: State = this.state,
            isActive: Boolean = this.isActive,
        ): Snapshot = Snapshot(data, elements, index, state, isActive)

        enum class State { UNTOUCHED, IN_PROGRESS, COMPUTED, INVALIDATED }

        override fun toString(): String = "Variant#$index($state, $elements)"
    }

    companion object {
        @JvmStatic
        fun build(data: UserDataHolderBase = UserDataHolderBase(), elements: Flow<InlineCompletionElement>): InlineCompletionVariant {
            val d = data
            val e = elements
            return object : InlineCompletionVariant {
                override val data: UserDataHolderBase get() = d
                override val elements: Flow<InlineCompletionElement> get() = e
            }
        }
    }
}
