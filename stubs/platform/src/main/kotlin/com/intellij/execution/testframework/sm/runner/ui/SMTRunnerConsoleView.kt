// Stand-in for the IntelliJ Platform's SMTRunnerConsoleView: a plain host implementation, not the real platform.
package com.intellij.execution.testframework.sm.runner.ui

import com.intellij.execution.ui.ExecutionConsole
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** The console of a test run: its component holds the run's [SMTestRunnerResultsForm]. */
open class SMTRunnerConsoleView(val resultsViewer: SMTestRunnerResultsForm) : ExecutionConsole {
    override val component: JComponent = JPanel(BorderLayout()).apply { add(resultsViewer, BorderLayout.CENTER) }
}
