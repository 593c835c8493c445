package com.github.cyvotia.chat.panels

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style
import java.awt.CardLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * CollapsiblePanel allows switching between two content states: collapsed and not collapsed.
 * This panel keeps only the collapse trigger visible and hides the content panel, until the trigger
 * is clicked. When the content panel is collapsed, the container re-sizes to fit the collapse trigger.
 */
open class CollapsiblePanel(
    defaultTitle: String,
    protected var isCollapsible: Boolean = true
) : JPanel() {

    companion object {
        const val EXPAND = "expand"
        const val COLLAPSE = "collapse"
    }

    /**
     * Replaced by setTriggerComponent, so the trigger row must be rebuilt from this field, never
     * cached.
     */
    protected var collapseTrigger: JComponent = JLabel(defaultTitle).apply {
        border = BorderFactory.createEmptyBorder(0, 5, 0, 0)
        foreground = Style.Colors.SECONDARY_TEXT
    }

    protected val contentPanel: JPanel = JPanel(GridBagLayout()).apply {
        border = BorderFactory.createEmptyBorder()
    }

    private val collapseTriggerIcon = JPanel(CardLayout()).apply {
        add(JLabel(CopilotIcons.ChevronRight), EXPAND)
        add(JLabel(CopilotIcons.ChevronDown), COLLAPSE)
    }

    /**
     * Starts collapsed: content hidden and the expand chevron shown before the trigger row is
     * first built.
     */
    init {
        hideContent()
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        updateComponents()
    }

    constructor(defaultComponent: JComponent, isCollapsible: Boolean = true) : this("", isCollapsible) {
        addContent(defaultComponent)
        setTriggerComponent(defaultComponent)
    }

    /**
     * Rebuilds the whole trigger row, with a new panel and listener each time. removeAll drops the
     * previous row, so listeners never pile up.
     */
    private fun updateComponents() {
        val collapseTriggerPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            cursor = if (isCollapsible) {
                Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            } else {
                Cursor.getDefaultCursor()
            }
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent?) {
                    // Read at click time, so makeCollapsible takes effect without a rebuild.
                    if (isCollapsible) {
                        toggleContent()
                    }
                }
            })
            collapseTriggerIcon.isVisible = isCollapsible
            add(collapseTriggerIcon)
            add(collapseTrigger)
        }

        // Order matters under the vertical BoxLayout: trigger row on top, content below.
        removeAll()
        add(collapseTriggerPanel)
        add(contentPanel)
        // Needed after changing children, or the old layout stays on screen.
        revalidate()
        repaint()
    }

    /**
     * Add a component to the content panel.
     * @param component The component to add to the content panel.
     */
    fun addContent(component: Component) {
        val c = GridBagConstraints().apply {
            gridx = 0
            // RELATIVE puts each added component in a new row under the previous one. Horizontal
            // fill with weightx 1.0 stretches it to the panel width.
            gridy = GridBagConstraints.RELATIVE
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
        }
        contentPanel.add(component, c)
    }

    /**
     * Set the collapse trigger component of the panel.
     * @param component The component to set as the collapse trigger.
     */
    fun setTriggerComponent(component: JComponent) {
        // Must be assigned before updateComponents, which reads the field.
        collapseTrigger = component
        updateComponents()
    }

    /**
     * Make the panel collapsible.
     * @param state The state of the collapsible panel. If false, the collapse icon won't be visible, and
     * the collapse mouse listener won't be invoked on mouse click.
     */
    fun makeCollapsible(state: Boolean) {
        isCollapsible = state
        collapseTriggerIcon.isVisible = state
    }

    /**
     * Hide the content panel and switch the trigger icon to the expand chevron.
     */
    fun hideContent() {
        contentPanel.isVisible = false
        (collapseTriggerIcon.layout as CardLayout).show(collapseTriggerIcon, EXPAND)
    }

    /**
     * Show the content panel and switch the trigger icon to the collapse chevron.
     */
    fun showContent() {
        contentPanel.isVisible = true
        (collapseTriggerIcon.layout as CardLayout).show(collapseTriggerIcon, COLLAPSE)
    }

    private fun toggleContent() {
        // Visibility flips first, because toggleIcon chooses the chevron from the new state.
        contentPanel.isVisible = !contentPanel.isVisible
        toggleIcon()
    }

    private fun toggleIcon() {
        (collapseTriggerIcon.layout as CardLayout).show(
            collapseTriggerIcon, if (contentPanel.isVisible) COLLAPSE else EXPAND
        )
    }
}
