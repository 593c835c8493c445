/*
 * Shortcuts over the IntelliJ Application for read actions, pooled threads, and queued or blocking
 * work on the event dispatch thread, plus message-bus subscription, the debug-mode check and HTML
 * escaping; every helper asks ApplicationManager for the application and keeps no state.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic
import java.util.concurrent.Future

fun <T> runReadAction(block: () -> T) =
    ApplicationManager.getApplication().runReadAction<T> { block() }

fun runOnPooledThread(runnable: Runnable): Future<*> =
    ApplicationManager.getApplication().executeOnPooledThread(runnable)

fun executeOnPooledThread(runnable: Runnable): Future<*> =
    ApplicationManager.getApplication().executeOnPooledThread(runnable)

fun runOnEdt(block: () -> Unit) =
    ApplicationManager.getApplication().invokeLater { block() }

/**
 * Null comes back both when block yields null and when invokeAndWait throws, so callers cannot
 * tell the two apart.
 */
fun <T> runOnEdtAndWait(block: () -> T): T? {
    var result: T? = null
    try {
        ApplicationManager.getApplication().invokeAndWait({ result = block() })
    } catch (_: Exception) {}
    return result
}

fun application(): Application = ApplicationManager.getApplication()

/**
 * Each call opens a new connection, which stays subscribed until the caller disconnects it.
 */
fun <T> Application.subscribe(topic: Topic<T>, listener: T): MessageBusConnection =
    messageBus.connect().also { it.subscribe(topic, listener) }

/**
 * Debug mode: the IDE runs in internal mode or `-Dcopilot.debug=true` is set.
 */
fun isDebugModeEnabled(): Boolean =
    java.lang.Boolean.getBoolean("copilot.debug") || ApplicationManager.getApplication().isInternal

/**
 * The JVM name keeps this apart from the extension below, which has the same JVM signature.
 */
@JvmName("escapeHtmlText")
fun escapeHtml(text: String): String = text.escapeHtml()

/**
 * The builder is presized to the input length; for example "a<b" grows from 3 to 6 chars as
 * "a&lt;b".
 */
fun String.escapeHtml(): String = buildString(length) {
    for (c in this@escapeHtml) when (c) {
        '<' -> append("&lt;")
        '>' -> append("&gt;")
        '&' -> append("&amp;")
        '"' -> append("&quot;")
        '\'' -> append("&#39;")
        else -> append(c)
    }
}
