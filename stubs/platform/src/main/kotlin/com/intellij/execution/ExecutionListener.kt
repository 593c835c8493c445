// Stand-in for the IntelliJ Platform's ExecutionListener: a plain host implementation, not the real platform.
package com.intellij.execution

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment

/** Listener of run/debug process phases, published on [ExecutionManager.EXECUTION_TOPIC]. */
interface ExecutionListener {
    fun processStarting(executorId: String, env: ExecutionEnvironment) {}
    fun processStarting(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {}
    fun processNotStarted(executorId: String, env: ExecutionEnvironment) {}
    fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {}
    fun processTerminating(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {}
    fun processTerminated(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) {}
}
