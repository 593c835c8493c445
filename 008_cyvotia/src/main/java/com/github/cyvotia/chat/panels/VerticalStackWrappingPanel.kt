package com.github.cyvotia.chat.panels

import java.awt.Component
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.Scrollable
import javax.swing.SwingConstants

/**
 * A panel that orders its components in the vertical direction,
 * and which allocates all remaining horizontal space to the components
 */
class VerticalStackWrappingPanel : JPanel(), Scrollable {
    /**
     * Grows by one per add and is never reused, so rows keep insertion order even after removals.
     */
    private var currentGridY = 0
    init {
        layout = GridBagLayout()
    }
    override fun getPreferredScrollableViewportSize(): Dimension {
        return preferredSize
    }

    override fun getScrollableTracksViewportWidth(): Boolean {
        // tracks the width to fit within the viewport
        return true
    }

    override fun getScrollableTracksViewportHeight(): Boolean {
        // allows vertical scrolling
        return false
    }

    override fun getScrollableUnitIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int {
        // Scroll steps are in pixels and are the same for both orientations.
        return 10
    }

    override fun getScrollableBlockIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int {
        return 100
    }

    override fun add(component: Component): Component {
        if (component is JLabel) {
            // ensure that labels are left-aligned
            component.horizontalAlignment = SwingConstants.LEFT
            // ensure that labels are top-aligned
            component.verticalAlignment = SwingConstants.TOP
            // ensure the label doesn't grow its height
            component.maximumSize = Dimension(Int.MAX_VALUE, component.getPreferredSize().height);
        }


        val c = GridBagConstraints()
        // Horizontal fill with weight 1.0 gives each row the full panel width, while its height
        // stays at the preferred size.
        c.fill = GridBagConstraints.HORIZONTAL
        c.weightx = 1.0
        c.gridwidth = 1
        c.gridx = 0
        c.gridy = currentGridY
        currentGridY++
        add(component, c)
        return component
    }

    override fun remove(comp: Component?) {
        try {
            super.remove(comp)
        } catch (_: Exception) {
            // ignore removal of non-existing components
        }
    }

    fun removeComponentAndNext(component: JComponent) {
        val components = this.components
        // If the component is absent, the index is -1 and only the remove call below runs, which
        // then does nothing.
        val index = components.indexOf(component)
        if (index >= 0 && index + 1 < this.components.size) {
            // The following component is removed first, while the index still points to it.
            // Removing the component first would shift its follower down by one.
            this.remove(this.components[index + 1])
        }
        this.remove(component)
        this.invalidate()
        this.revalidate()
        this.repaint()
    }
}
