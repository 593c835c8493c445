// Stand-in for the IntelliJ Platform's ConsoleViewImpl: a plain host implementation, not the real platform.
package com.intellij.execution.impl

import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea

/** A run console: the printed text in a read-only text area. */
open class ConsoleViewImpl(val project: Project, val isViewer: Boolean) : ExecutionConsole {
    private val area = JTextArea().apply { isEditable = false }
    private val panel = JScrollPane(area)
    private val buffer = StringBuilder()

    /** All text printed so far. */
    val text: String get() = synchronized(buffer) { buffer.toString() }

    fun print(text: String) {
        synchronized(buffer) { buffer.append(text) }
        area.append(text)
    }

    fun clear() {
        synchronized(buffer) { buffer.setLength(0) }
        area.text = ""
    }

    override val component: JComponent get() = panel
}
