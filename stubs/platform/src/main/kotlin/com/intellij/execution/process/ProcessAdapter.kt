// Stand-in for the IntelliJ Platform's ProcessAdapter: a plain host implementation, not the real platform.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

abstract class ProcessAdapter : ProcessListener {
    override fun startNotified(event: ProcessEvent) {}
    override fun processTerminated(event: ProcessEvent) {}
    override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {}
    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
}
