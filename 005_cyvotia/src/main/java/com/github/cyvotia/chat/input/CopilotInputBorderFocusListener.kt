/*
 * Focus listener that runs one callback when its component gains focus and another when it loses
 * focus. By default, the callbacks set the component's border to one of two shared rounded borders
 * held in the companion object. Callers can pass their own callbacks instead.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.border.Border

class CopilotInputBorderFocusListener(
    private val component: JComponent,
    private val focusGainedAction: (FocusEvent?) -> Unit = { component.border = focusBorder },
    private val focusLostAction: (FocusEvent?) -> Unit = { component.border = unfocusedBorder }
) : FocusListener {

    override fun focusGained(e: FocusEvent?) {
        focusGainedAction.invoke(e)
    }

    override fun focusLost(e: FocusEvent?) {
        focusLostAction.invoke(e)
    }

    companion object {
        val focusBorder: Border = RoundLineBorder(
            Style.Colors.InputArea.focusedBorder,
            2,
            true,
            4
        )

        /**
         * This border puts 1 pixel of empty space around its line.
         */
        val unfocusedBorder: Border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(1, 1, 1, 1),
            RoundLineBorder(Style.Colors.InputArea.unfocusedBorder, 1, true, 4)
        )
    }
}
