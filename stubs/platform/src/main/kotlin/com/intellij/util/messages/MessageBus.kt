// Stand-in for the IntelliJ Platform's MessageBus: a plain host implementation, not the real platform.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import kotlinx.coroutines.CoroutineScope

interface MessageBus : Disposable {
    val parent: MessageBus?
    fun connect(): MessageBusConnection
    fun connect(parentDisposable: Disposable): MessageBusConnection
    fun connect(coroutineScope: CoroutineScope): MessageBusConnection
    fun <L> syncPublisher(topic: Topic<L>): L
    fun isDisposed(): Boolean
    fun hasUndeliveredEvents(topic: Topic<*>): Boolean = false
}
