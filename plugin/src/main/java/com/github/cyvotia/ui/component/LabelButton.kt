/*
 * A label styled as a flat button: centred text with padding and a hand cursor. Callers colour it
 * and add their own mouse listener for clicks.
 */
package com.github.cyvotia.ui.component

import com.intellij.ui.components.JBLabel
import java.awt.Cursor
import javax.swing.BorderFactory
import javax.swing.SwingConstants

class LabelButton(text: String) : JBLabel(text) {
    init {
        horizontalAlignment = SwingConstants.CENTER
        isOpaque = true
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        border = BorderFactory.createEmptyBorder(4, 10, 4, 10)
    }
}
