// Stand-in for the IntelliJ Platform's InlineCompletionEventType: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement

/** What happened to an editor's inline completion session; sent to the handler's listeners. */
sealed interface InlineCompletionEventType {
    /** A provider was asked. */
    class Request(val lastInvocation: Long, val request: InlineCompletionRequest, val provider: Class<out InlineCompletionProvider>) : InlineCompletionEventType

    /** An element of variant [variantIndex] is shown ([i]: its index in the variant). */
    class Show(val element: InlineCompletionElement, val i: Int, val variantIndex: Int) : InlineCompletionEventType

    /** The shown variant changed by an event (typing over it, a partial insertion); [lengthChange]: characters taken from it. */
    class Change(val event: InlineCompletionEvent, val variantIndex: Int, val lengthChange: Int) : InlineCompletionEventType

    /** The whole suggestion was inserted. */
    class Insert : InlineCompletionEventType

    /** Another variant is shown. */
    class VariantSwitched(val fromVariantIndex: Int, val toVariantIndex: Int, val explicit: Boolean) : InlineCompletionEventType

    /** Every variant was computed ([isActive]: something is shown). */
    class Completion(val cause: Throwable?, val isActive: Boolean) : InlineCompletionEventType

    /** The provider gave nothing to show. */
    class Empty : InlineCompletionEventType

    /** The session ended. */
    class Hide(val finishType: FinishType, val isCurrentlyDisplaying: Boolean) : InlineCompletionEventType

    enum class FinishType { SELECTED, TYPED, ESCAPE_PRESSED, CARET_CHANGED, DOCUMENT_CHANGED, EDITOR_REMOVED, INVALIDATED, EMPTY, ERROR, OTHER }
}
