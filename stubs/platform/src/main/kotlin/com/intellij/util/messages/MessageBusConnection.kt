// Stand-in for the IntelliJ Platform's MessageBusConnection: a plain host implementation, not the real platform.
package com.intellij.util.messages

import com.intellij.openapi.Disposable

interface MessageBusConnection : SimpleMessageBusConnection, Disposable {
    fun <L> setDefaultHandler(handler: L) {}
    fun deliverImmediately() {}
}
