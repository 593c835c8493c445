/*
 * Restyles a component as focus changes on whatever it is registered with. Gaining focus sets a
 * blue rounded border and losing focus sets a gray one. Both shared borders wrap a RoundLineBorder
 * between 5-pixel empty borders and differ only in color, so switching does not shift the content.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.ui.component.RoundLineBorder
import com.intellij.ui.JBColor
import java.awt.Color
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.border.Border

class CopilotInputBorderFocusListener(private val component: JComponent) : FocusListener {
    companion object {
        private val FOCUSED_BORDER_COLOR: Color = JBColor.BLUE
        private val UNFOCUSED_BORDER_COLOR: Color = JBColor.GRAY

        /**
         * The outer empty border leaves a gap outside the line, and the inner one pads the content
         * away from it.
         */
        val focusBorder: Border =
            BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(5, 5, 5, 5),
                    RoundLineBorder(FOCUSED_BORDER_COLOR, 2, true, 5)
                ), BorderFactory.createEmptyBorder(5, 5, 5, 5)
            )
        val unfocusedBorder: Border =
            BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(5, 5, 5, 5),
                    RoundLineBorder(UNFOCUSED_BORDER_COLOR, 2, true, 5)
                ), BorderFactory.createEmptyBorder(5, 5, 5, 5)
            )
    }

    override fun focusGained(e: FocusEvent?) {
        component.border = focusBorder
    }

    override fun focusLost(e: FocusEvent?) {
        component.border = unfocusedBorder
    }

}
