// Stand-in for the IntelliJ Platform's ComponentManager: a plain host implementation, not the real platform.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.messages.MessageBus

interface ComponentManager : UserDataHolder, Disposable {
    /** The service of [serviceClass], created on first use; null when the class is no service of this level. */
    fun <T> getService(serviceClass: Class<T>): T

    /** The service if it was created already. */
    fun <T> getServiceIfCreated(serviceClass: Class<T>): T?

    val messageBus: MessageBus

    val isDisposed: Boolean

    @Deprecated("components are services here")
    fun <T> getComponent(interfaceClass: Class<T>): T = getService(interfaceClass)
}
