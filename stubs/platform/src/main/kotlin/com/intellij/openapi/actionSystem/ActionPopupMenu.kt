// Stand-in for the IntelliJ Platform's ActionPopupMenu: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import javax.swing.JComponent
import javax.swing.JPopupMenu

interface ActionPopupMenu {
    val component: JPopupMenu
    val place: String
    val actionGroup: ActionGroup
    fun setTargetComponent(component: JComponent)
}
