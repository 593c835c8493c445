// Stand-in for the IntelliJ Platform's InlineCompletionEventAdapter: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

/** A listener that sends each event type to its own method. */
interface InlineCompletionEventAdapter : InlineCompletionEventListener {
    override fun on(event: InlineCompletionEventType) {
        when (event) {
            is InlineCompletionEventType.Request -> onRequest(event)
            is InlineCompletionEventType.Show -> onShow(event)
            is InlineCompletionEventType.Change -> onChange(event)
            is InlineCompletionEventType.Insert -> onInsert(event)
            is InlineCompletionEventType.VariantSwitched -> onVariantSwitched(event)
            is InlineCompletionEventType.Completion -> onCompletion(event)
            is InlineCompletionEventType.Empty -> onEmpty(event)
            is InlineCompletionEventType.Hide -> onHide(event)
        }
    }

    fun onRequest(event: InlineCompletionEventType.Request) {}
    fun onShow(event: InlineCompletionEventType.Show) {}
    fun onChange(event: InlineCompletionEventType.Change) {}
    fun onInsert(event: InlineCompletionEventType.Insert) {}
    fun onVariantSwitched(event: InlineCompletionEventType.VariantSwitched) {}
    fun onCompletion(event: InlineCompletionEventType.Completion) {}
    fun onEmpty(event: InlineCompletionEventType.Empty) {}
    fun onHide(event: InlineCompletionEventType.Hide) {}
}
