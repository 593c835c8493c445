// Stand-in for the IntelliJ Platform's BorderLayoutPanel: a plain host implementation, not the real platform.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import javax.swing.JPanel
import javax.swing.border.Border
import com.intellij.util.ui.JBUI

/**
 * The gaps go to the BorderLayout as given, while the platform's BorderLayoutPanel scales them
 * with JBUI.scale first.
 */
open class BorderLayoutPanel @JvmOverloads constructor(hgap: Int = 0, vgap: Int = 0) : JPanel(BorderLayout(hgap, vgap)) {
    fun addToCenter(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.CENTER) }
    fun addToRight(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.EAST) }
    fun addToLeft(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.WEST) }
    fun addToTop(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.NORTH) }
    fun addToBottom(component: Component): BorderLayoutPanel = apply { add(component, BorderLayout.SOUTH) }
    fun withBorder(border: Border?): BorderLayoutPanel = apply { this.border = border }
    fun withEmptyBorder(offset: Int): BorderLayoutPanel = withBorder(JBUI.Borders.empty(offset))
    fun withBackground(background: Color?): BorderLayoutPanel = apply { this.background = background }
    fun andTransparent(): BorderLayoutPanel = apply { isOpaque = false }
    fun andOpaque(): BorderLayoutPanel = apply { isOpaque = true }
}
