package com.github.cyvotia.ui.component

import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.LayoutManager
import java.awt.Rectangle
import javax.swing.JPanel
import javax.swing.Scrollable

/**
 * Scrollable panel with unit/block increments computed from JBUI scaling.
 *
 * Stateless wrapper around JPanel that implements the Scrollable contract. The viewport
 * is assumed to track the panel's width so horizontal scrolling is disabled.
 *
 * Usage:
 * ```kotlin
 * val panel = ScrollablePanel().apply {
 *     layout = BoxLayout(this, BoxLayout.Y_AXIS)
 *     add(components...)
 * }
 * ```
 *
 * @param layout The layout manager for the panel
 */
open class ScrollablePanel(layout: LayoutManager? = null) : JPanel(layout), Scrollable {

    override fun getPreferredScrollableViewportSize(): Dimension {
        return preferredSize
    }

    override fun getScrollableUnitIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int {
        // A fixed 16 pixels, scaled for HiDPI, is used for every orientation and direction.
        return JBUI.scale(16)
    }

    override fun getScrollableBlockIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int {
        val visibleHeight = visibleRect?.height ?: 0
        // Scrolls one visible page per block. A null or zero-height rect falls back to 100 scaled
        // pixels; for example, a visible height of 240 scrolls by 240.
        return if (visibleHeight > 0) visibleHeight else JBUI.scale(100)
    }

    /**
     * Content is sized to the viewport width, so there is no horizontal scrolling. Height is not
     * tracked, so vertical scrolling still works.
     */
    override fun getScrollableTracksViewportWidth(): Boolean = true
    override fun getScrollableTracksViewportHeight(): Boolean = false
}
