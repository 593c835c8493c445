// Stand-in for the IntelliJ Platform's SimpleMessageBusConnection: a plain host implementation, not the real platform.
package com.intellij.util.messages

interface SimpleMessageBusConnection {
    fun <L> subscribe(topic: Topic<L>, handler: L)
    fun disconnect()
}
