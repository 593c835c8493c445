/*
 * Stacks the message's step panel vertically on a transparent background, with the step panel kept
 * hidden by default.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import org.jdesktop.swingx.VerticalLayout
import javax.swing.JPanel

class MessageContentPanel(steps: List<Step>) : JPanel(VerticalLayout()) {
    val stepPanel: StepPanelComponent

    init {
        stepPanel = StepPanelComponent(steps)
        // Hidden by default; CopilotMessageComponent shows it only when the message has steps.
        stepPanel.isVisible = false

        add(stepPanel)
        isOpaque = false
    }
}
