// Stand-in for the IntelliJ Platform's JBPanel: a plain host implementation, not the real platform.
package com.intellij.ui.components

import java.awt.BorderLayout
import java.awt.LayoutManager
import javax.swing.JPanel

open class JBPanel<T : JBPanel<T>> @JvmOverloads constructor(layout: LayoutManager? = BorderLayout(), isDoubleBuffered: Boolean = true) : JPanel(layout, isDoubleBuffered) {
    @Suppress("UNCHECKED_CAST")
    fun withBorder(border: javax.swing.border.Border?): T = apply { this.border = border } as T
    @Suppress("UNCHECKED_CAST")
    fun withBackground(background: java.awt.Color?): T = apply { this.background = background } as T
    @Suppress("UNCHECKED_CAST")
    fun andTransparent(): T = apply { isOpaque = false } as T
}
