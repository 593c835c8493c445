// Stand-in for the IntelliJ Platform's WrapLayout: a plain host implementation, not the real platform.
package com.intellij.util.ui

import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/** A FlowLayout whose preferred size wraps the components into as many lines as the width needs. */
open class WrapLayout @JvmOverloads constructor(align: Int = FlowLayout.LEFT, hgap: Int = 5, vgap: Int = 5) : FlowLayout(align, hgap, vgap) {
    override fun preferredLayoutSize(target: Container): Dimension = layoutSize(target, true)
    override fun minimumLayoutSize(target: Container): Dimension = layoutSize(target, false).also { it.width -= hgap + 1 }

    private fun layoutSize(target: Container, preferred: Boolean): Dimension = synchronized(target.treeLock) {
        var targetWidth = target.size.width
        var container: Container = target
        while (container.size.width == 0 && container.parent != null) container = container.parent
        targetWidth = container.size.width
        if (targetWidth == 0) targetWidth = Int.MAX_VALUE
        val insets = target.insets
        val maxWidth = targetWidth - (insets.left + insets.right + hgap * 2)
        val dim = Dimension(0, 0)
        var rowWidth = 0
        var rowHeight = 0
        for (m in target.components) {
            if (!m.isVisible) continue
            val d = if (preferred) m.preferredSize else m.minimumSize
            if (rowWidth + d.width > maxWidth) {
                addRow(dim, rowWidth, rowHeight); rowWidth = 0; rowHeight = 0
            }
            if (rowWidth != 0) rowWidth += hgap
            rowWidth += d.width
            rowHeight = maxOf(rowHeight, d.height)
        }
        addRow(dim, rowWidth, rowHeight)
        dim.width += insets.left + insets.right + hgap * 2
        dim.height += insets.top + insets.bottom + vgap * 2
        val scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane::class.java, target)
        if (scrollPane != null && target.isValid) dim.width -= hgap + 1
        dim
    }

    private fun addRow(dim: Dimension, rowWidth: Int, rowHeight: Int) {
        dim.width = maxOf(dim.width, rowWidth)
        if (dim.height > 0) dim.height += vgap
        dim.height += rowHeight
    }
}
