// Stand-in for the IntelliJ Platform's AnActionButtonRunnable: a plain host implementation, not the real platform.
package com.intellij.ui

/** What a [ToolbarDecorator] button does. */
fun interface AnActionButtonRunnable {
    fun run(button: AnActionButton)
}
