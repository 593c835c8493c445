/*
 * Adapts ProcessListener callbacks to Kotlin lambdas on a ProcessHandler. subscribe registers one
 * listener that forwards start, text and termination events to the given lambdas, each a no-op by
 * default. The single-callback helpers each call subscribe, so every call adds another listener
 * rather than replacing one.
 */
package com.github.cyvotia.platform.utils

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.util.Key

fun ProcessHandler.subscribe(
    onStartNotified: (ProcessEvent) -> Unit = {},
    onTextAvailable: (ProcessEvent) -> Unit = {},
    onProcessTerminated: (ProcessEvent) -> Unit = {},
) = addProcessListener(
    object : ProcessListener {
        override fun startNotified(event: ProcessEvent) {
            onStartNotified(event)
        }

        override fun processTerminated(event: ProcessEvent) {
            onProcessTerminated(event)
        }

        // The output type is dropped, so every output stream reaches the same lambda.
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
            onTextAvailable(event)
        }
    }
)

fun ProcessHandler.onStartNotified(handler: (ProcessEvent) -> Unit) {
    subscribe(onStartNotified = handler)
}

fun ProcessHandler.onTextAvailable(handler: (ProcessEvent) -> Unit) {
    subscribe(onTextAvailable = handler)
}

fun ProcessHandler.onProcessTerminated(handler: (ProcessEvent) -> Unit) {
    subscribe(onProcessTerminated = handler)
}
