/*
 * Thin wrappers over the application's threading calls: run under a read lock, start on a pooled
 * thread, or run on the event dispatch thread with or without waiting.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.Future

fun runReadAction(block: () -> Unit) {
    ApplicationManager.getApplication().runReadAction(Runnable { block.invoke() })
}

fun executeOnPooledThread(runnable: Runnable): Future<*> {
    return ApplicationManager.getApplication().executeOnPooledThread(runnable)
}

fun runOnEdt(block: () -> Unit) {
    ApplicationManager.getApplication().invokeLater { block.invoke() }
}

fun <T> runOnEdtAndWait(block: () -> T?): T? {
    var result: T? = null
    try {
        // Blocks until the block has run on the event dispatch thread. If invokeAndWait throws,
        // the exception is dropped and null is returned.
        ApplicationManager.getApplication().invokeAndWait { result = block.invoke() }
    } catch (ex: Exception) { }
    return result
}
