// Stand-in for the IntelliJ Platform's AnActionButtonUpdater: a plain host implementation, not the real platform.
package com.intellij.ui

import com.intellij.openapi.actionSystem.AnActionEvent

/** Says whether a [ToolbarDecorator] button is enabled. */
fun interface AnActionButtonUpdater {
    fun isEnabled(e: AnActionEvent): Boolean
}
