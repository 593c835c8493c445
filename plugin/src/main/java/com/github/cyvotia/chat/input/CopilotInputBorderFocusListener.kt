/*
 * Switches a component's border between focused and unfocused styles as focus enters and leaves
 * the component it listens to. The default callbacks assign the shared companion borders, and
 * callers can pass other lambdas instead.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.border.Border

internal class CopilotInputBorderFocusListener(
    private val component: JComponent,
    private val onFocusGained: (FocusEvent?) -> Unit = { component.border = focusBorder },
    private val onFocusLost: (FocusEvent?) -> Unit = { component.border = unfocusedBorder },
) : FocusListener {

    override fun focusGained(e: FocusEvent?) {
        onFocusGained(e)
    }

    override fun focusLost(e: FocusEvent?) {
        onFocusLost(e)
    }

    companion object {
        val focusBorder: Border =
            BorderFactory.createCompoundBorder(
                Style.Borders.ChatInputPanelOutsideBorder,
                RoundLineBorder(Style.Colors.InputArea.FocusedBorder, 2, true, 4),
            )

        /**
         * A 1px empty border wraps the 1px unfocused line, so it takes the same 2px as the focused
         * line. This keeps content from shifting when focus changes.
         */
        val unfocusedBorder: Border =
            BorderFactory.createCompoundBorder(
                Style.Borders.ChatInputPanelOutsideBorder,
                BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(1, 1, 1, 1),
                    RoundLineBorder(Style.Colors.InputArea.UnfocusedBorder, 1, true, 4),
                ),
            )
    }
}
