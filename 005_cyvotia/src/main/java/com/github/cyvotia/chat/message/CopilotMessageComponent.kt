/*
 * A message component for replies from Copilot, built on MessageComponent with the fourth argument
 * set to false. Its init builds a top row holding a copy-as-Markdown button and a rating panel. It
 * then hands that row, together with a developer action panel, to replaceActionPanels. Finally it
 * reveals the step panel, which starts hidden, when the message carries steps.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import java.awt.FlowLayout
import javax.swing.JPanel

/**
 * A message component representing a message from Copilot
 */
class CopilotMessageComponent(
    chatMessage: ChatMessage,
    conversationService: ConversationService,
    project: Project,
    displayUserPanel: Boolean = true,
    separatorColor: JBColor = Style.Colors.separators
) : MessageComponent(chatMessage, conversationService, project, false, displayUserPanel, separatorColor) {

    val typeWriter = TypeWriter(this)

    var offset = 0

    init {
        // Add copy and rate options to Copilot messages
        val topInformationPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))

        // Copy message as Markdown
        topInformationPanel.add(
            actionButton(
                CopyMarkdownContentsAction(
                    chatMessage
                )
            ).apply {
                // The right-side border spaces the copy button away from the rating panel that
                // follows it.
                border = Style.Borders.actionButtonBorderRight
            }
        )

        topInformationPanel.add(ratingPanel(chatMessage, conversationService))

        // Both panels are built from the same chatMessage, so the rating and developer actions
        // apply to this reply.
        replaceActionPanels(topInformationPanel, developerActionPanel(chatMessage))

        // With no steps the step panel stays hidden, so an empty list takes no space in the
        // message.
        if (chatMessage.steps.isNotEmpty()) {
            messageContentComponent.stepPanel.isVisible = true
        }
    }
}
