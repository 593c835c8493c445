// Stand-in for the IntelliJ Platform's ProcessEvent: a plain host implementation, not the real platform.
package com.intellij.execution.process

import java.util.EventObject

open class ProcessEvent @JvmOverloads constructor(
    source: ProcessHandler,
    private val text: String? = null,
    private val exitCode: Int = 0,
) : EventObject(source) {
    constructor(source: ProcessHandler, exitCode: Int) : this(source, null, exitCode)

    fun getProcessHandler(): ProcessHandler = source as ProcessHandler
    fun getText(): String? = text
    fun getExitCode(): Int = exitCode
}
