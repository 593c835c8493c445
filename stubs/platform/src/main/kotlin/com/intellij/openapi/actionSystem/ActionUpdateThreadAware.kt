// Stand-in for the IntelliJ Platform's ActionUpdateThreadAware: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

interface ActionUpdateThreadAware {
    fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
