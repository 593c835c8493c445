// Stand-in for the IntelliJ Platform's BuildProcessHandler: a plain host implementation, not the real platform.
package com.intellij.build.process

import com.intellij.execution.process.ProcessHandler

/** A process handler that runs a build. */
abstract class BuildProcessHandler : ProcessHandler() {
    abstract fun getExecutionName(): String
}
