/*
 * Wraps the working set panel in a card that has rounded top corners and square bottom corners,
 * with one background colour throughout. Visibility follows the view model's item count: the card
 * is hidden at zero items and shown otherwise. A subscription updates it on every ItemCountChanged
 * event, and it is set once at construction. A container listener recolours every component added
 * at any depth, so it matches the card. The maximum height is capped at the preferred height, so a
 * layout can widen the card but not stretch it taller.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.github.cyvotia.style.Style
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import java.awt.geom.Path2D

import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.border.AbstractBorder

class CopilotAgentWorkingSetCard(private val workingSetPanel: CopilotAgentInputWorkingSetPanel) :
    JPanel(BorderLayout()) {

    init {
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        background = Style.Colors.InputWorkingSet.Background
        add(workingSetPanel, BorderLayout.CENTER)
        // The outer empty border adds a 4-pixel margin on the left and right. The inner card
        // border paints the outline and adds GAP_SMALL insets on all four sides.
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(0, 4, 0, 4),
            createCardBorder()
        )

        // Keep the background of components added later in sync with the card
        addComponentListenerRecursively(workingSetPanel)

        // Apply the card background to this panel and all its children
        UIUtil.setBackgroundRecursively(this, Style.Colors.InputWorkingSet.Background)

        workingSetPanel.workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemCountChanged) {
            isVisible = workingSetPanel.workingSetViewModel.itemsCount > 0
        }

        // The subscription fires only on later changes, so the starting visibility is set here by
        // hand.
        isVisible = workingSetPanel.workingSetViewModel.itemsCount > 0
    }

    /**
     * Attaches a listener to this container and to every nested container. A newly added child is
     * recoloured and, if it is a container, gets its own listener, so deeper additions are covered
     * too.
     */
    private fun addComponentListenerRecursively(container: Container) {
        container.addContainerListener(object : ContainerAdapter() {
            override fun componentAdded(e: ContainerEvent) {
                val addedComponent = e.child
                UIUtil.setBackgroundRecursively(addedComponent, Style.Colors.InputWorkingSet.Background)
                if (addedComponent is Container) {
                    addComponentListenerRecursively(addedComponent)
                }
            }
        })

        // Recursively add listeners to all existing child components
        for (component in container.components) {
            if (component is Container) {
                addComponentListenerRecursively(component)
            }
        }
    }

    override fun getMaximumSize(): Dimension {
        val preferredSize = super.getPreferredSize()
        val size = super.getMaximumSize()
        // The width comes from the normal maximum and the height from the preferred size.
        return Dimension(size.width, preferredSize.height)
    }

    private fun createCardBorder() = object : AbstractBorder() {
        val arc = Style.Dimensions.CORNER_RADIUS_MEDIUM

        override fun paintBorder(c: Component?, g: Graphics?, x: Int, y: Int, width: Int, height: Int) {
            // Anything other than a Graphics2D gets no border painted.
            if (g is Graphics2D) {
                // Working on a copy keeps the antialiasing, colour and stroke changes out of the
                // caller's Graphics. The copy is disposed at the end.
                val g2 = g.create() as Graphics2D
                val fx = x.toFloat()
                val fy = y.toFloat()
                val fw = width.toFloat()
                val fh = height.toFloat()
                val fa = arc.toFloat()

                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

                // Fill the card shape with the working set background
                g2.color = Style.Colors.InputWorkingSet.Background

                // Draw rounded top corners
                val path = Path2D.Float().apply {
                    // The path starts at the bottom left and runs up the left edge to the curve.
                    // With width 100 and arc 8, the straight top edge spans x 8 to 92. closePath
                    // then adds a straight bottom edge.
                    moveTo(fx, fy + fh)
                    lineTo(fx, fy + fa)
                    quadTo(fx, fy, fx + fa, fy)
                    lineTo(fx + fw - fa, fy)
                    quadTo(fx + fw, fy, fx + fw, fy + fa)
                    lineTo(fx + fw, fy + fh)
                    closePath()
                }

                g2.fill(path)

                // Draw border over the card
                g2.color = Style.Colors.InputArea.UnfocusedBorder
                g2.stroke = BasicStroke(1f)
                // The outline is stroked after the fill, so it lies on top of the filled shape's
                // edges, including the bottom edge.
                g2.draw(path)
                g2.dispose()
            }
        }

        override fun getBorderInsets(c: Component): Insets {
            // The component is ignored, so every side gets the same inset.
            return JBUI.insets(Style.Dimensions.GAP_SMALL)
        }
    }
}
