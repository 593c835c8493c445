// Stand-in for the IntelliJ Platform's ExecutionConsole: a plain host implementation, not the real platform.
package com.intellij.execution.ui

import com.intellij.openapi.Disposable
import javax.swing.JComponent

/** The component a run shows its output in. */
interface ExecutionConsole : Disposable {
    val component: JComponent
    fun getPreferredFocusableComponent(): JComponent = component
    override fun dispose() {}
}
