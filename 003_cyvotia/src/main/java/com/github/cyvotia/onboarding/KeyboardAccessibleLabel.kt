/*
 * A focusable JLabel that runs its action callback on a mouse click, or on Enter or Space while it
 * has focus, so it works as a link that keyboard users can reach. Gaining focus swaps a plain
 * padding border for a theme focus-colored outline, and losing focus restores it. The action is a
 * var, so the callback can be replaced after construction.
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
import javax.swing.border.Border

class KeyboardAccessibleLabel(labelText: String, var action: () -> Unit) : JLabel() {


    init {
        text = labelText
        isFocusable = true
        // Insets are top 4, left 2, bottom 4, right 2, and the focus border built below adds up to
        // the same values (2+2, 2+0, 2+2, 2+0), so the text does not shift when focus moves.
        val defaultBorder: Border = BorderFactory.createEmptyBorder(4, 2, 4, 2)
        border = defaultBorder
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent) {
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(2, 2, 2, 2, JBUI.CurrentTheme.Focus.focusColor()),
                    BorderFactory.createEmptyBorder(2, 0, 2, 0)
                )
            }

            override fun focusLost(e: FocusEvent) {
                border = defaultBorder
            }
        })
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ENTER || e.keyCode == KeyEvent.VK_SPACE) {
                    // The qualified this points at the label rather than the KeyAdapter, so the
                    // current value of action is read on every press.
                    this@KeyboardAccessibleLabel.action()
                }
            }
        })
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                this@KeyboardAccessibleLabel.action()
            }
        })

        accessibleContext = getAccessibleContext()
        // Gives assistive technologies a description for this label; the ?. skips the assignment
        // when no context is returned.
        accessibleContext?.accessibleDescription = "Link"
    }
}
