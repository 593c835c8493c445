// Stand-in for the IntelliJ Platform's ActionToolbar: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem

import java.awt.Dimension
import javax.swing.JComponent

interface ActionToolbar {
    val component: JComponent
    var targetComponent: JComponent?
    val place: String
    val actionGroup: ActionGroup
    var layoutPolicy: Int
    var isReservePlaceAutoPopupIcon: Boolean
    fun setMinimumButtonSize(size: Dimension)
    fun setOrientation(orientation: Int)
    fun updateActionsImmediately()
    fun updateActionsAsync() = updateActionsImmediately()
    fun setShowSeparatorTitles(show: Boolean) {}
    val actions: List<AnAction>

    companion object {
        @JvmField val NOWRAP_LAYOUT_POLICY: Int = 0
        @JvmField val WRAP_LAYOUT_POLICY: Int = 1
        @JvmField val AUTO_LAYOUT_POLICY: Int = 2

        // Fixed at 22 by 22 pixels in this stub, while the platform scales this size to the
        // screen's scaling.
        @JvmField
        val DEFAULT_MINIMUM_BUTTON_SIZE: Dimension = Dimension(22, 22)

        @JvmField
        val NAVBAR_MINIMUM_BUTTON_SIZE: Dimension = Dimension(20, 20)

        @JvmField
        val EXPERIMENTAL_TOOLBAR_MINIMUM_BUTTON_SIZE: Dimension = Dimension(30, 30)
    }
}
