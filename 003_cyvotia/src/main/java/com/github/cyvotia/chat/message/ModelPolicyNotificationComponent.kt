/*
 * Panel telling the user that a chat model must be enabled, with an Enable button to do it. The
 * constructor builds a title, an HTML message and the button in nested grid panels, and picks the
 * texts by comparing the model id to one recognized value. The button sends a set-model-policy
 * request through a client owned by this panel. On success the button hides and the owning message
 * component is retried.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotSetModelPolicyCommand
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.ui.ClientProperty
import com.intellij.util.ui.JBUI

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class ModelPolicyNotificationComponent(messageComponent: MessageComponent, model: String) :
    JPanel(GridBagLayout()) {
    /**
     * Each notification creates its own client, which only the Enable button's listener uses.
     */
    private val conversationClient =
        CopilotAgentConversationClient()

    private val log: Logger = GitHubLogger(ModelPolicyNotificationComponent::class.java)
    /**
     * Holds messagePanel and adds a 12-pixel empty margin inside the outer 8-by-16 border.
     */
    private val contentPanel: ContentPanel
    private val upgradeButton: JButton
    private val messagePanel: JPanel

    init {
        val contentLayout = GridBagLayout()

        this.contentPanel = ContentPanel(contentLayout).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
        }

        upgradeButton = JButton("Enable").apply {
            ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            isOpaque = false
            addActionListener {
                // This catch covers only exceptions thrown while building or sending the command;
                // failures reported later arrive through onError.
                try {
                    // The policy request is asynchronous. The button hides and the message is
                    // retried only when the promise succeeds, and an error is only logged.
                    val promise =
                        conversationClient.setModelPolicy(
                            CopilotSetModelPolicyCommand(
                                model,
                                "enabled"
                            )
                        )
                    promise.onError { error -> log.warn(error) }
                    promise.onSuccess { response ->
                        isVisible = false
                        log.info("Successfully enable $model: $response")
                        messageComponent.retry()
                    }
                } catch (e: Throwable) {
                    log.warn("Error occurred enable $model", e)
                }
            }
        }

        messagePanel = JPanel(GridBagLayout()).apply {
            isOpaque = false
        }

        // Outer padding is 8 pixels top and bottom and 16 left and right. This panel is opaque,
        // while the inner panels are transparent so its background shows through.
        border = BorderFactory.createEmptyBorder(8, 16, 8, 16)
        isOpaque = true

        // All three texts use the same id check. Any id other than the recognized one gives the
        // not-supported text for the title, the message and the link.
        val title = getTitleByModel(model)
        val message = getMesssageByModel(model)
        val link = getLinkByModel(model)

        // Wrapping the title in html with a body width of 100% lets it wrap onto several lines
        // instead of widening the panel. Its font is the label's default font resized to 16.
        val titleLabel = JLabel("<html><body style='width: 100%'>$title</body></html>").apply {
            val currentFont = font
            font = currentFont.deriveFont(16f)
        }
        val messageLabel = JLabel(message).apply {
            // A click anywhere on the label opens the link, because a JLabel does not make its
            // HTML anchor clickable by itself.
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    BrowserUtil.browse(link)
                }
            })
        }

        // Rows 0, 1 and 2 stack the title, message and button in one column. Title and message
        // stretch horizontally with weight 1.0, while the button keeps its preferred width and
        // sits at the left.
        val constraintsTitle = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            // This sets the label's color, not a constraint field, even though it sits inside the
            // constraints block.
            titleLabel.foreground = Style.Colors.PRIMARY_TEXT
            insets = JBUI.insetsBottom(8)
        }
        messagePanel.add(titleLabel, constraintsTitle)

        val constraintsBodyText = GridBagConstraints().apply {
            gridx = 0
            gridy = 1
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            messageLabel.foreground = Style.Colors.SECONDARY_TEXT
        }
        messagePanel.add(messageLabel, constraintsBodyText)

        val constraintsButton = GridBagConstraints().apply {
            gridx = 0
            gridy = 2
            anchor = GridBagConstraints.WEST
        }
        messagePanel.add(upgradeButton, constraintsButton)

        val constraintsMessage = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weightx = 1.0
            fill = GridBagConstraints.BOTH
        }
        contentPanel.add(messagePanel, constraintsMessage)

        add(contentPanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weightx = 1.0
            weighty = 1.0
            fill = GridBagConstraints.BOTH
        })
    }

    /**
     * The title, message and link helpers share one rule: an exact match against a single model
     * id, with no trimming or case folding.
     */
    private fun getTitleByModel(model: String) = if (model == "claude-3.5-sonnet")
        "Enable Claude 3.5 Sonnet(Preview) for all clients"
    else
        "Model not supported"

    private fun getMesssageByModel(model: String) = if (model == "claude-3.5-sonnet")
        "<html><body style='width: 100%'>Enable access to the latest Claude 3.5 Sonnet model from Anthropic. <a href='https://docs.github.com/copilot/using-github-copilot/using-claude-sonnet-in-github-copilot'>[Learn more about how GitHub Copilot serves Claude 3.5 Sonnet.]</a></body></html>"
    else
        "Model not supported"

    private fun getLinkByModel(model: String) = if (model == "claude-3.5-sonnet")
        "https://docs.github.com/copilot/using-github-copilot/using-claude-sonnet-in-github-copilot"
    else
        "Model not supported"
}
