/*
 * A label that behaves like a link. A mouse click, or Enter or Space pressed while it has keyboard
 * focus, runs the current `action`. While focused it draws a focus-coloured frame. The action is
 * read on each event, so assigning a new `action` later changes what the label runs.
 */
package com.github.cyvotia.onboarding

import com.intellij.util.ui.JBUI
import java.awt.Cursor
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JLabel

class KeyboardAccessibleLabel(labelText: String, var action: () -> Unit) : JLabel() {
    init {
        setText(labelText)
        isFocusable = true

        // Padding of 4 on top and bottom and 2 on the sides. The focused border keeps these same
        // outer sizes, so the text does not shift when focus moves.
        val defaultBorder = BorderFactory.createEmptyBorder(4, 2, 4, 2)
        border = defaultBorder
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        accessibleContext = getAccessibleContext()
        accessibleContext?.apply {
            // Gives screen readers a description so the label is announced as a link.
            accessibleDescription = "Link"
        }

        addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent) {
                // A matte border of 2 on every side plus an empty border of 2, 0, 2, 0 gives
                // insets of 4, 2, 4, 2. These match the default border.
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(2, 2, 2, 2, JBUI.CurrentTheme.Focus.focusColor()),
                    BorderFactory.createEmptyBorder(2, 0, 2, 0),
                )
            }

            override fun focusLost(e: FocusEvent) {
                border = defaultBorder
            }
        })

        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // Only Enter and Space trigger the action. Other keys are ignored.
                if (e.keyCode == KeyEvent.VK_ENTER || e.keyCode == KeyEvent.VK_SPACE) {
                    this@KeyboardAccessibleLabel.action()
                }
            }
        })

        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                this@KeyboardAccessibleLabel.action()
            }
        })
    }
}
