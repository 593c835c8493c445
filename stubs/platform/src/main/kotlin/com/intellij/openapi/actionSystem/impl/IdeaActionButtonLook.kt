// Stand-in for the IntelliJ Platform's IdeaActionButtonLook: a plain host implementation, not the real platform.
package com.intellij.openapi.actionSystem.impl

import com.intellij.util.ui.JBValue
import com.intellij.openapi.actionSystem.ActionButtonComponent
import com.intellij.openapi.actionSystem.ex.ActionButtonLook
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Graphics
import java.awt.Rectangle
import java.util.function.Supplier
import javax.swing.JComponent

/** Hover/pressed/selected states get a rounded background; normal state is transparent. */
open class IdeaActionButtonLook : ActionButtonLook() {
    /** The corner arc of a button's outline. */
    protected open val buttonArc: JBValue get() = JBValue(6f)

    open fun getStateBackground(component: JComponent?, state: Int): Color? = when (state) {
        ActionButtonComponent.POPPED -> JBUI.CurrentTheme.ActionButton.hoverBackground()
        ActionButtonComponent.PUSHED, ActionButtonComponent.SELECTED -> JBUI.CurrentTheme.ActionButton.pressedBackground()
        else -> null
    }

    override fun paintBackground(g: Graphics, component: JComponent, state: Int) {
        val color = getStateBackground(component, state) ?: return
        paintLookBackground(g, Rectangle(0, 0, component.width, component.height), color)
    }

    override fun paintBorder(g: Graphics, component: JComponent, state: Int) {}
}
