/*
 * Places a single `KeyboardAccessibleLabel` in a left-aligned flow layout with no gaps. Clicks
 * forward to this panel's own `action`, which is read at call time.
 */
package com.github.cyvotia.onboarding

import java.awt.FlowLayout
import javax.swing.JPanel

class KeyboardAccessibleLink(labelText: String, var action: () -> Unit) : JPanel() {
    init {
        layout = FlowLayout(FlowLayout.LEFT, 0, 0)

        val label = KeyboardAccessibleLabel(labelText) { this.action() }
        add(label)
    }
}
