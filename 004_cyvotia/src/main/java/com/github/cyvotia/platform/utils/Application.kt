/*
 * Thin wrappers over the IntelliJ Application for read actions, pooled-thread and
 * event-dispatch-thread execution, and message bus subscriptions; each call looks the application
 * up again through ApplicationManager.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic
import java.util.concurrent.Future

fun <T> runReadAction(block: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable { block() })

fun runOnPooledThread(runnable: Runnable): Future<*> = ApplicationManager.getApplication().executeOnPooledThread(runnable)

fun runOnEdt(block: () -> Unit): Unit = ApplicationManager.getApplication().invokeLater{ block() }

/**
 * Any exception from invokeAndWait, including one thrown by block, is swallowed, so a null return
 * means either a null result or a failure.
 */
fun <T> runOnEdtAndWait(block: () -> T): T? {
    var result: T? = null
    try {
        ApplicationManager.getApplication().invokeAndWait { result = block() }
    } catch (e: Exception) {
        // do nothing
    }
    return result
}

fun application(): Application = ApplicationManager.getApplication()

/**
 * Each call opens a new connection, which the caller receives and controls.
 */
fun <T> Application.subscribe(topic: Topic<T>, listener: T): MessageBusConnection = messageBus.connect().also { it.subscribe(topic, listener) }
