/*
 * Builds an action button that draws only its icon, tinted by its state: disabled, hovered or
 * focused, or otherwise active. Mouse listeners set the hovering flag and focus listeners only
 * trigger a repaint. The colorizing look reads that flag and focus ownership at paint time to pick
 * a color. setLook is overridden so that any other look installed later keeps its own background
 * and border painting but hands icon painting to the same colorizing look. Enter triggers click
 * while the button is focused, and tooltip text set explicitly takes precedence over the
 * superclass tooltip.
 */
package com.github.cyvotia.ui.component

import com.github.cyvotia.style.Style
import com.intellij.openapi.actionSystem.ActionButtonComponent
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.ex.ActionButtonLook
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.IdeaActionButtonLook
import com.intellij.util.ui.ColorizeProxyIcon
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.event.ActionEvent
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.KeyStroke

/**
 * Custom ActionButton that paints icons with a dynamic tint based on hover/focus state.
 */
open class IconActionButton(
    action: AnAction,
    accessibleName: String? = null,
    toolTipText: String? = null,
    private val activeIconColor: Color = Style.Colors.InputArea.ActionButton.Active,
    private val hoverIconColor: Color = Style.Colors.InputArea.ActionButton.Hover,
    private val inactiveIconColor: Color = Style.Colors.InputArea.ActionButton.Inactive
) : ActionButton(
    action,
    action.templatePresentation.clone(),
    ActionPlaces.UNKNOWN,
    ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
) {
    private val accessibleNameValue: String? = accessibleName
    /**
     * Holds the last text given to setToolTipText; when it is non-null, getToolTipText returns it,
     * and when it is null the superclass lookup is used.
     */
    private var explicitToolTipText: String? = toolTipText
    private var hovering = false
    /**
     * One shared instance serves both as the direct look and as the icon painter inside any
     * wrapped look, so the tint choice is made in one place.
     */
    private val colorizedIconLook by lazy { ColorizedIconLook() }

    init {
        // Keyboard accessibility
        isFocusable = true
        isOpaque = false

        // Apply an empty border so the button has padding
        border = BorderFactory.createEmptyBorder(3, 3, 3, 3)

        // Because the argument is a ColorizedIconLook, the overridden setLook installs it directly
        // without wrapping it.
        setLook(colorizedIconLook)
        // Enter maps to "executeAction", which calls click(), the same path a mouse click takes.
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "executeAction")
        actionMap.put(
            "executeAction",
            object : AbstractAction() {
                override fun actionPerformed(e: ActionEvent?) {
                    click()
                }
            })

        addMouseListener(
            object : MouseAdapter() {
                override fun mouseEntered(e: MouseEvent) {
                    // paintIcon reads this flag, and setting it does not redraw anything by
                    // itself, so repaint is called next.
                    hovering = true
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    repaint()
                }

                override fun mouseExited(e: MouseEvent) {
                    hovering = false
                    cursor = Cursor.getDefaultCursor()
                    repaint()
                }
            })

        addFocusListener(
            object : FocusListener {
                override fun focusGained(e: FocusEvent?) {
                    // Repaint so focus changes update the icon tint
                    repaint()
                }

                override fun focusLost(e: FocusEvent?) {
                    repaint()
                }
            })

        setToolTipText(explicitToolTipText)
        // Only a non-blank name is applied; a null or blank name leaves the default accessible
        // name in place.
        accessibleNameValue?.takeIf { it.isNotBlank() }?.let { accessibleContext?.accessibleName = it }
    }

    override fun setLook(look: ActionButtonLook?) {
        // Wrap any other look so its background and border are kept while icons stay tinted.
        if (look == null || look is ColorizedIconLook) {
            super.setLook(look)
            return
        }

        // The wrapper's paintIcon delegates to this look, so a supplied look decides background
        // and border while the icon color still follows the button state.
        val iconLook = colorizedIconLook
        super.setLook(
            object : IdeaActionButtonLook() {
                override fun paintBackground(g: Graphics, component: JComponent, state: Int) {
                    look.paintBackground(g, component, state)
                }

                override fun paintBorder(g: Graphics, component: JComponent, state: Int) {
                    look.paintBorder(g, component, state)
                }

                override fun paintIcon(g: Graphics, actionButton: ActionButtonComponent, icon: Icon) {
                    iconLook.paintIcon(g, actionButton, icon)
                }
            })
    }

    override fun addNotify() {
        // After super.addNotify, the same non-blank accessible-name assignment from init runs
        // again.
        super.addNotify()
        // Re-apply the accessible name once added to the hierarchy
        accessibleNameValue?.takeIf { it.isNotBlank() }?.let { accessibleContext?.accessibleName = it }
    }

    private inner class ColorizedIconLook : IdeaActionButtonLook() {
        override fun paintBackground(g: Graphics, component: JComponent, state: Int) {
            // Suppress default highlight background; we use icon tint only
        }

        override fun paintBorder(g: Graphics, component: JComponent, state: Int) {
            // Suppress default border frame
        }

        override fun paintIcon(g: Graphics, actionButton: ActionButtonComponent, icon: Icon) {
            // Components that are not IconActionButton fall back to default, untinted icon
            // painting.
            val btn = actionButton as? IconActionButton
                ?: return super.paintIcon(g, actionButton, icon)

            // Order matters: a disabled button gets the inactive color even while hovered, and an
            // enabled button that is focused but not hovered gets the hover color. State is read
            // from btn, while the colors come from the owning button.
            val targetColor = when {
                !btn.isEnabled -> inactiveIconColor
                btn.hovering || btn.isFocusOwner -> hoverIconColor
                else -> activeIconColor
            }
            // A new proxy is wrapped around the icon on each paint, so the action's icon object is
            // not recolored itself.
            val tinted = ColorizeProxyIcon.Simple(icon, targetColor)
            super.paintIcon(g, actionButton, tinted)
        }
    }

    override fun getToolTipText(event: MouseEvent?): String? =
        explicitToolTipText ?: super.getToolTipText(event)

    override fun setToolTipText(text: String?) {
        this.explicitToolTipText = text
        super.setToolTipText(text)
    }
}
