// Stand-in for the IntelliJ Platform's InlineCompletionEventListener: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import java.util.EventListener

fun interface InlineCompletionEventListener : EventListener {
    fun on(event: InlineCompletionEventType)
}
