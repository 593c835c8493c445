// Stand-in for the IntelliJ Platform's RunContentDescriptor: a plain host implementation, not the real platform.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler
import javax.swing.JComponent

/** A run's tab content: its console, process and display name. */
open class RunContentDescriptor(
    val executionConsole: ExecutionConsole?,
    val processHandler: ProcessHandler?,
    val component: JComponent?,
    val displayName: String?,
)
