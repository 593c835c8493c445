/*
 * A panel holding one left-aligned, gapless KeyboardAccessibleLabel whose clicks call this panel's
 * current action.
 */
package com.github.cyvotia.onboarding

import java.awt.FlowLayout

import javax.swing.JPanel

class KeyboardAccessibleLink(labelText: String, var action: () -> Unit) : JPanel() {

    init {
        layout = FlowLayout(FlowLayout.LEFT, 0, 0)
        add(KeyboardAccessibleLabel(labelText) { this.action() })
    }
}
