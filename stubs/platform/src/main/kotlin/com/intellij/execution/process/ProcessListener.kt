// Stand-in for the IntelliJ Platform's ProcessListener: a plain host implementation, not the real platform.
package com.intellij.execution.process

import com.intellij.openapi.util.Key
import java.util.EventListener

interface ProcessListener : EventListener {
    fun startNotified(event: ProcessEvent) {}
    fun processTerminated(event: ProcessEvent) {}
    fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}
    fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}
