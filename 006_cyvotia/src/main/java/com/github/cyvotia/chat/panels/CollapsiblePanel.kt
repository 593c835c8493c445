/*
 * Stacks a header row above a content panel that can be hidden or shown by clicking the header, or
 * with Left, Right and Space while the panel itself has focus. The header holds a chevron and a
 * trigger component. The chevron is a CardLayout that shows the right chevron while collapsed and
 * the down chevron while expanded. updateComponents rebuilds the header whenever the trigger
 * changes, and every show, hide or toggle first reports to StickyScrollingManager. Content starts
 * hidden, and while focused the panel draws a 1px focus line inside its existing insets.
 */
package com.github.cyvotia.chat.panels

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.manager.StickyScrollingManager
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke

open class CollapsiblePanel : JPanel {

    /**
     * Only the header mouse click and the chevron's visibility consult this flag; the keyboard
     * bindings hide, show and toggle regardless of it.
     */
    protected var isCollapsible: Boolean
    protected var collapseTrigger: JComponent
    protected val contentPanel: JPanel
    private val collapseTriggerIcon: JPanel

    constructor(defaultTitle: String, isCollapsible: Boolean = true) {
        this.isCollapsible = isCollapsible
        val label = JLabel(defaultTitle).apply {
            isOpaque = false
            isFocusable = false
            border = BorderFactory.createEmptyBorder(0, 5, 0, 0)
            foreground = Style.Colors.SECONDARY_TEXT
        }
        this.collapseTrigger = label
        this.contentPanel = JPanel(GridBagLayout()).apply {
            border = BorderFactory.createEmptyBorder()
            isOpaque = false
            isFocusable = false
        }
        this.collapseTriggerIcon = JPanel(CardLayout()).apply {
            add(JLabel(CopilotIcons.ChevronRight).apply { isFocusable = false }, EXPAND)
            add(JLabel(CopilotIcons.ChevronDown).apply { isFocusable = false }, COLLAPSE)
            isOpaque = false
            isFocusable = false
        }

        // Runs before the header exists, so the content starts collapsed with the chevron on the
        // EXPAND card.
        hideContent()
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
        // The key bindings live in the panel's own inputMap, so they fire only when this panel
        // holds focus; that is why the label, icons and inner panels are all made non-focusable.
        isFocusable = true
        updateComponents()

        initializeInputMap()
        initializeFocusListener()
    }

    /**
     * Starts from an empty title label, and setTriggerComponent then replaces that label with the
     * given component as the header's trigger.
     */
    constructor(defaultComponent: JComponent, isCollapsible: Boolean = true) : this("", isCollapsible) {
        addContent(defaultComponent)
        this.setTriggerComponent(defaultComponent)
    }

    private fun initializeInputMap() {
        actionMap.put(HIDE_ACTION_KEY, createAction { hideContent() })
        actionMap.put(SHOW_ACTION_KEY, createAction { showContent() })
        actionMap.put(TOGGLE_ACTION_KEY, createAction { toggleContent() })

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), HIDE_ACTION_KEY)
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), SHOW_ACTION_KEY)
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), TOGGLE_ACTION_KEY)
    }

    private fun createAction(block: (ActionEvent) -> Unit): Action = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) = block(e)
    }

    private fun initializeFocusListener() {
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent?) {
                // The empty border shrinks by 1 on each side to make room for the 1px focus line,
                // so the total insets stay the same and nothing shifts wherever a side has at least
                // 1px. For example, 5px becomes 4 empty plus 1 line. A side with no inset gets the
                // line alone. focusLost reads that same total back as a plain empty border.
                val insets = border?.getBorderInsets(this@CollapsiblePanel) ?: JBUI.emptyInsets()
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(
                        maxOf(insets.top - 1, 0),
                        maxOf(insets.left - 1, 0),
                        maxOf(insets.bottom - 1, 0),
                        maxOf(insets.right - 1, 0),
                    ),
                    BorderFactory.createLineBorder(JBUI.CurrentTheme.Focus.focusColor(), 1),
                )
            }

            override fun focusLost(e: FocusEvent?) {
                val insets = border.getBorderInsets(this@CollapsiblePanel)
                border = BorderFactory.createEmptyBorder(
                    insets.top,
                    insets.left,
                    insets.bottom,
                    insets.right,
                )
            }
        })
    }

    /**
     * Each call builds a fresh header panel with its own cursor and listener and replaces every
     * child, so the current trigger component is the one shown.
     */
    protected open fun updateComponents() {
        val collapseTriggerPanel = JPanel(BorderLayout()).apply {
            isOpaque = false
            isFocusable = false
            cursor = if (isCollapsible) {
                Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            } else {
                Cursor.getDefaultCursor()
            }
        }
        // The flag is read on each click, so makeCollapsible takes effect without a rebuild.
        collapseTriggerPanel.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                if (isCollapsible) {
                    toggleContent()
                }
            }
        })
        val centerPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            isOpaque = false
            isFocusable = false
        }
        centerPanel.add(collapseTrigger)
        collapseTriggerIcon.setVisible(isCollapsible)
        collapseTriggerPanel.apply {
            add(collapseTriggerIcon, BorderLayout.WEST)
            add(centerPanel, BorderLayout.CENTER)
        }

        // contentPanel is the same instance before and after, so its children and its visibility
        // survive the rebuild.
        removeAll()
        add(collapseTriggerPanel)
        add(contentPanel)
        revalidate()
        repaint()
    }

    fun addContent(component: Component) {
        // With gridx fixed at 0 and a RELATIVE gridy, each added component goes in a new row below
        // the previous one and stretches to the full width.
        val gbcContent = GridBagConstraints().apply {
            gridx = 0
            gridy = GridBagConstraints.RELATIVE
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
        }
        contentPanel.add(component, gbcContent)
    }

    fun setTriggerComponent(component: JComponent) {
        this.collapseTrigger = component
        updateComponents()
    }

    fun makeCollapsible(state: Boolean) {
        this.isCollapsible = state
        this.collapseTriggerIcon.isVisible = state
    }

    fun hideContent() {
        StickyScrollingManager.notifyUserAction(this)

        contentPanel.isVisible = false
        val cl = this.collapseTriggerIcon.getLayout() as CardLayout
        cl.show(this.collapseTriggerIcon, EXPAND)
    }

    fun showContent() {
        StickyScrollingManager.notifyUserAction(this)

        contentPanel.isVisible = true
        val cl = this.collapseTriggerIcon.getLayout() as CardLayout
        cl.show(this.collapseTriggerIcon, COLLAPSE)
    }

    private fun toggleContent() {
        StickyScrollingManager.notifyUserAction(this)

        // The icon is derived from the new visibility, so a visible panel becomes hidden and then
        // shows the EXPAND card.
        contentPanel.setVisible(!contentPanel.isVisible())
        this.toggleIcon()
    }

    private fun toggleIcon() {
        val cl = this.collapseTriggerIcon.getLayout() as CardLayout
        cl.show(this.collapseTriggerIcon, if (this.contentPanel.isVisible) COLLAPSE else EXPAND)
    }

    companion object {
        /**
         * Card names describe what a click would do: COLLAPSE is the down chevron shown while
         * content is visible, and EXPAND is the right chevron shown while it is hidden.
         */
        const val COLLAPSE = "collapse"
        const val EXPAND = "expand"

        const val HIDE_ACTION_KEY = "hide"
        const val SHOW_ACTION_KEY = "show"
        const val TOGGLE_ACTION_KEY = "toggle"
    }
}
