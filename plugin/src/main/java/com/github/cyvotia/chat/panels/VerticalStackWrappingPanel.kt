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
 * A JPanel that wraps components in a vertical stack and allows scrolling.
 *
 * @constructor Creates a new VerticalStackWrappingPanel.
 */
class VerticalStackWrappingPanel : JPanel(), Scrollable {
    /**
     * Row counter for the next added component. It only grows, so row numbers are never reused
     * after a removal.
     */
    private var currentGridY = 0

    init {
        // add(Component) below passes GridBagConstraints, so this layout has to stay a
        // GridBagLayout.
        layout = GridBagLayout()
    }

    /**
     * Returns the preferred viewport size of the scrollable container.
     *
     * @return the preferred viewport size as a Dimension
     */
    override fun getPreferredScrollableViewportSize(): Dimension {
        return preferredSize
    }

    /**
     * Returns true if the scrollable viewport should track its viewport width.
     *
     * @return true if the viewport should track its viewport width, false otherwise
     */
    override fun getScrollableTracksViewportWidth(): Boolean {
        // The panel width follows the viewport, so there is no horizontal scrolling and rows
        // shrink or stretch with the window.
        return true
    }

    /**
     * Returns false to indicate that the viewport doesn't track its height.
     *
     * @return false if the viewport doesn't track its height, true otherwise
     */
    override fun getScrollableTracksViewportHeight(): Boolean {
        // The height stays at the preferred height, so a vertical scroll bar appears once the rows
        // are taller than the viewport.
        return false
    }

    /**
     * Returns the unit increment for a scrollable container.
     *
     * @param visibleRect the visible rectangle of the viewport
     * @param orientation the orientation of the scrollable container
     * @param direction the direction of the scrollable container
     * @return the unit increment for the scrollable container, represented by the
     * number of pixels that a single unit represents
     */
    override fun getScrollableUnitIncrement(
        visibleRect: Rectangle?,
        orientation: Int,
        direction: Int
    ): Int {
        // Arrow scrolling moves one pixel, whatever the orientation or direction.
        return 1
    }

    /**
     * Returns the block increment for a scrollable container.
     *
     * @param visibleRect the visible rectangle of the viewport
     * @param orientation the orientation of the scrollable container
     * @param direction the direction of the scrollable container
     * @return the block increment for the scrollable container, represented by
     * the number of pixels that a single block represents
     */
    override fun getScrollableBlockIncrement(
        visibleRect: Rectangle?,
        orientation: Int,
        direction: Int
    ): Int {
        // Block scrolling moves a fixed ten pixels rather than a viewport's worth.
        return 10
    }

    /**
     * Adds a component to the panel with specific alignment and layout properties.
     *
     * @param component The component to be added.
     * @return The added component.
     */
    override fun add(component: Component): Component {
        if (component is JLabel) {
            // If the component is a JLabel, set its alignment and size constraints.
            component.horizontalAlignment = SwingConstants.LEFT
            component.verticalAlignment = SwingConstants.TOP
            // The height is capped at the label's preferred height at the moment it is added.
            // Later text changes do not raise this cap.
            component.maximumSize =
                Dimension(Integer.MAX_VALUE, component.preferredSize.height)
        }
        val c =
            GridBagConstraints().apply {
                // Together with weightx 1.0, each row spans the full panel width.
                fill = GridBagConstraints.HORIZONTAL
                weightx = 1.0
                gridwidth = 1
                gridx = 0
                gridy =
                    currentGridY++ // The component is added to the next row as currentGridY increments.
            }

        // This is the Container overload that takes constraints, so it does not call back into
        // this override.
        add(component, c)
        return component
    }

    /**
     * Removes the specified component from the JPanel.
     * If the component is not found in the JPanel, the exception is caught silently.
     *
     * @param comp the component to be removed
     */
    override fun remove(comp: Component?) {
        // Any exception from removal is swallowed, so callers get no signal that the component was
        // absent.
        try {
            super.remove(comp)
        } catch (_: Exception) {
        }
    }

    /**
     * Removes the specified component from the parent container and also removes the next component in the container.
     * If the specified component is the last component in the container, only the specified component is removed.
     * After removal, the layout of the container is invalidated, revalidated, and repainted.
     *
     * @param component the component to be removed
     */
    fun removeComponentAndNext(component: JComponent) {
        val components = this.components
        val index = components.indexOf(component)

        // If the index is within the bounds of the components array, remove the next component.
        if (index + 1 < this.components.size) {
            // The following component is removed first, so index + 1 still points at it and is not
            // shifted by removing the component itself.
            remove(this.components[index + 1])
        }
        remove(component)
        // Invalidate, revalidate and repaint this container.
        invalidate()
        revalidate()
        repaint()
    }
}
