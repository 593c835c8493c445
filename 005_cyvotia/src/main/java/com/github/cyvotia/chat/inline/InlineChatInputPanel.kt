package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.input.ChatInputController
import com.github.cyvotia.chat.input.PromptTemplatePopupController
import com.github.cyvotia.chat.input.SendStopActionButtonPanel
import com.github.cyvotia.chat.input.prompt.templates.PromptTemplateScope
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.session.CodeEditProgressHandler
import com.github.cyvotia.chat.session.CopilotMessageComponentProgressHandler
import com.github.cyvotia.chat.session.EphemeralChatSessionController
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.style.Style
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.project.Project
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Wraps a [InlineChatInputComponent] and a [SendStopActionButtonPanel] in a panel.  The input component will
 * have a Copilot icon to the left of the text input area that will grow as the content
 * grows.  The panel is kind of like a toolbar but with an input field built in.
 */
class InlineChatInputPanel(
    val inlineChatComponent: InlineChatComponent,
    val project: Project
) : JPanel(GridBagLayout()) {
    /**
     * Created first because the popup and input controllers below take it. It reads
     * inlineChatComponent, which is already set as a constructor property.
     */
    val inputComponent: InlineChatInputComponent = InlineChatInputComponent(this)
    private val promptTemplatePopupController = PromptTemplatePopupController(
        inputComponent,
        scopes = listOf(PromptTemplateScope.Inline),
        onSelection = {
            inputComponent.text = "/${it.id}"
        }
    )
    /**
     * These lambdas use chatInputController, which is declared further down. They only run on
     * click, after construction has finished.
     */
    val buttonPanel = SendStopActionButtonPanel({
        chatInputController.submit()
    }, {
        chatInputController.stop()
    }).apply {
        border = BorderFactory.createEmptyBorder(8, 0, 8, 8)
    }

    private val chatSessionController: EphemeralChatSessionController =
        EphemeralChatSessionController(this)
    private val chatInputController = ChatInputController(
        inputComponent,
        chatSessionController,
        promptTemplatePopupController,
        { prompt -> // Create the message with the response component
            val message = ChatMessage(ChatMessageType.QUERY, prompt = prompt)
            val responseComponent = CopilotMessageComponent(
                ChatMessage(ChatMessageType.RESPONSE, user = Users.getCopilotUser()),
                chatSessionController.conversationService,
                project,
                showIcon = false,
                borderColor = Style.Colors.GREY_3
            )
            // Each submit swaps in a fresh response component and drops the previous answer.
            inlineChatComponent.setContent(responseComponent)
            // Locked before the request starts. While locked, typing no longer brings the send
            // button back.
            chatSessionController.lockSession()
            // Both handlers feed the same response component: one shows the reply, the other
            // applies code edits in the editor.
            chatSessionController.executeRequest(
                message,
                listOf(
                    CopilotMessageComponentProgressHandler(
                        responseComponent,
                        chatSessionController
                    ),
                    CodeEditProgressHandler(responseComponent, inlineChatComponent.editor)
                )
            )
        },
    )

    // Layout constraints for the children of this container
    private val iconConstraints = GridBagConstraints().apply {
        gridx = 0
        gridy = 0
        fill = GridBagConstraints.NONE
        // Anchored to the top, so the icon stays beside the first line as the text area grows.
        anchor = GridBagConstraints.NORTHEAST
    }
    private val inputConstraints = GridBagConstraints().apply {
        gridx = 1
        gridy = 0
        fill = GridBagConstraints.HORIZONTAL
        anchor = GridBagConstraints.CENTER
        // The text area takes all spare width.
        weightx = 1.0
    }
    /**
     * Natural size, pinned top-right beside the first text line.
     */
    private val sendButtonConstraints = GridBagConstraints().apply {
        gridx = 2
        gridy = 0
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.EAST
        anchor = GridBagConstraints.NORTHEAST
    }

    init {
        isOpaque = false

        // Add the icon
        val icon = JLabel(CopilotIcons.COPILOT).apply {
            border = BorderFactory.createEmptyBorder(11, 8, 11, 0)
        }
        add(icon, iconConstraints)

        // Add the prompt input component
        add(inputComponent, inputConstraints)

        // Add the action buttons
        add(buttonPanel, sendButtonConstraints)

        // Attach a listener to the text field that updates the prompt template popup and,
        // while the session is unlocked, shows the send button
        val doc = inputComponent.document
        doc.whenTextChanged {
            promptTemplatePopupController.updateState(inputComponent.text)
            // Checked on every edit, so locking the session stops the send button from
            // reappearing.
            if (chatSessionController.isUnlocked(chatSessionController.session)) {
                // Evaluated when needed, so an empty prompt keeps send disabled.
                buttonPanel.showSendButton(
                    enabled = { inputComponent.text.isNotEmpty() }
                )
            }
        }
    }
}
