/*
 * Builds the warning banner shown in chat when a request fails on a quota message. All work
 * happens once in the constructor: it reads the current chat mode, looks up the model selected for
 * that mode's scope, and picks the banner text by comparing the incoming message with fixed quota
 * texts. When a chat fallback model exists, it also calls quotaExceeded on the selected-model
 * service. It then decides whether the upgrade button shows and lays out the icon, message and
 * button in nested GridBag panels.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.model.BuiltInModelService
import com.github.cyvotia.model.ModelScope
import com.github.cyvotia.model.UserSelectedModelService
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.ClientProperty
import com.intellij.util.application
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The message parameter is the raw error text; exact matches against the strings below choose a
 * tailored banner, and anything else is shown verbatim.
 */
class UpgradeNotificationComponent(
    private val project: Project,
    private val message: String,
) : JPanel(GridBagLayout()) {
    /**
     * Kept transparent so the outer panel's background shows through; its 12px padding sits inside
     * the outer 8/16 border.
     */
    private val contentPanel = object : JPanel(GridBagLayout()) {}.apply {
        isOpaque = false // Ensure transparency
        border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
    }

    /**
     * These texts are compared with message by plain equality, so any change in wording (even a
     * trailing space) sends the message to the else branch.
     */
    private val proErrorMessage =
        "You've reached your monthly chat messages quota. Please enable additional paid premium requests, upgrade to Copilot Pro+, or wait for your allowance to renew."
    private val proPlusErrorMessage =
        "You've reached your monthly chat messages quota. Please enable additional paid premium requests or wait for your allowance to renew."
    private val businessAndEnterpriseErrorMessage =
        "You've reached your monthly chat messages quota. Please reach out to your organization's Copilot admin to enable additional paid premium requests or wait for your allowance to renew."
    private val quotaUsageMessage = "You have exceeded your premium request allowance."
    private val additionalRequestsLink = "https://aka.ms/github-copilot-manage-overage"
    private val additionalRequestsLinkText = "Enable additional paid premium requests"
    private val additionalRequestsMessage = " to continue using premium models."
    private val additionRequestMessageForAdmin =
        "To enable additional paid premium requests, contact your organization admin."
    private val byokQuotaUsageMessage = "You have exceeded your quota for BYOK(Bring Your Own Key) models."

    private val warningIcon = JLabel(AllIcons.General.Warning)
    private val messageLabel = JLabel()
    /**
     * The default-style client property makes the Darcula UI paint this as the default button; it
     * stays hidden unless the message mentions a trial.
     */
    private val upgradeButton = JButton("Upgrade your plan").apply {
        ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
        isOpaque = false
    }

    private val leftPanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
    }

    private val rightPanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
    }

    private val bottomPanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
    }

    init {
        border = BorderFactory.createEmptyBorder(8, 16, 8, 16)

        // Make the panel opaque so that the background color shows.
        isOpaque = true

        messageLabel.foreground = Style.Colors.PRIMARY_TEXT

        val chatModeService = project.service<ChatModeService>()
        // The mode is read once here, so the banner does not change if the user switches mode
        // afterwards.
        val chatMode = chatModeService.currentMode.value
        // toModelScope throws for an unrecognised mode kind, which makes construction of this
        // panel fail.
        val currentModel = userSelectedModelService.getSelectedModel(chatMode.toModelScope())

        when {
            // This check runs first, so a BYOK model gets its own text even when message equals a
            // plan quota text, and quotaExceeded is not called.
            currentModel != null && currentModel.isBYOK() -> {
                // show byok quota exceeded message.
                messageLabel.text = "<html><body style='width: 100%'>$byokQuotaUsageMessage</body></html>"
            }

            message == proErrorMessage || message == proPlusErrorMessage -> {
                // The getter rebuilds its lookup on every read, so this check and the text below
                // each query the built-in model list; the name shown is the model's string form.
                if (chatFallbackModel != null) {

                    // switch the selected model to the fallback model.
                    userSelectedModelService.quotaExceeded()

                    // show chat fallback model message.
                    messageLabel.text = "<html><body style='width: 100%'>$quotaUsageMessage We have automatically switched you to $chatFallbackModel which is included with your plan. <a href='$additionalRequestsLink'>$additionalRequestsLinkText</a> $additionalRequestsMessage</body></html>"
                } else {
                    messageLabel.text =
                        "<html><body style='width: 100%'>$quotaUsageMessage <a href='$additionalRequestsLink'>$additionalRequestsLinkText</a> $additionalRequestsMessage</body></html>"
                }

                // A JLabel does not follow HTML anchors by itself, so a click anywhere on the
                // label opens the page; only this branch installs the listener.
                messageLabel.addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        BrowserUtil.browse(additionalRequestsLink)
                    }
                })
            }

            // This branch adds no click listener, and its text carries no anchor, only the
            // instruction to contact an admin.
            message == businessAndEnterpriseErrorMessage -> {
                if (chatFallbackModel != null) {
                    // show message asking admin to enable additional paid premium requests
                    userSelectedModelService.quotaExceeded()

                    messageLabel.text = "<html><body style='width: 100%'>$quotaUsageMessage We have automatically switched you to $chatFallbackModel which is included with your plan. $additionRequestMessageForAdmin</body></html>"
                } else {
                    messageLabel.text =
                        "<html><body style='width: 100%'>$quotaUsageMessage $additionRequestMessageForAdmin</body></html>"
                }
            }

            else -> {
                // The message goes into the HTML body unescaped, so any markup in it is rendered.
                messageLabel.text = "<html><body style='width: 100%'>$message</body></html>"
            }
        }

        // show upgrade plan button if a trial ends
        if (message.contains("30-day free trial")) {
            upgradeButton.addActionListener {
                BrowserUtil.browse("https://aka.ms/github-copilot-upgrade-plan")
            }
        } else {
            // GridBagLayout skips invisible components, so the hidden button takes no space in the
            // bottom row.
            upgradeButton.isVisible = false
        }

        // Left panel - Warning icon
        leftPanel.add(warningIcon, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            anchor = GridBagConstraints.NORTH
            // The vertical weight keeps the icon pinned to the top when the message wraps onto
            // several lines.
            weighty = 1.0
            insets = Insets(0, 0, 0, 2)
        })

        // Right panel - Message
        rightPanel.add(messageLabel, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            // Horizontal fill plus the 100% body width lets the HTML text wrap to the available
            // width instead of growing in one line.
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            anchor = GridBagConstraints.WEST
            insets = Insets(0, 0, 8, 0)
        })

        // The message label keeps the primary color set on it earlier, so this color applies only
        // to this panel itself.
        foreground = Style.Colors.SECONDARY_TEXT

        bottomPanel.add(upgradeButton, GridBagConstraints().apply {
            gridx = 0
            gridy = 1
            anchor = GridBagConstraints.WEST
        })

        // Add panels to content panel
        contentPanel.add(leftPanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            anchor = GridBagConstraints.NORTH
            fill = GridBagConstraints.VERTICAL
            insets = Insets(0, 0, 0, 8)
        })

        contentPanel.add(rightPanel, GridBagConstraints().apply {
            gridx = 1
            gridy = 0
            weightx = 1.0
            fill = GridBagConstraints.BOTH
        })

        // The button row spans both columns, so the button lines up with the icon's left edge.
        contentPanel.add(bottomPanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 1
            gridwidth = 2
            anchor = GridBagConstraints.WEST
        })

        // Add content panel to this component
        add(contentPanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weightx = 1.0
            weighty = 1.0
            fill = GridBagConstraints.BOTH
        })
    }

    /**
     * This is an application-level service, unlike the project-level services used for chat mode
     * and model selection.
     */
    private fun getBuiltInModelService(): BuiltInModelService = application.service()

    /**
     * Returns the first model in the unscoped list flagged as chat fallback, or null when there is
     * none or the list is empty.
     */
    private val chatFallbackModel: CopilotModel?
        get() = getBuiltInModelService().models.unscoped.value.firstOrNull { it.isChatFallback }

    private val userSelectedModelService
        get() = project.service<UserSelectedModelService>()

    /**
     * Maps the mode kinds Ask, Edit and Agent to the chat, edit and agent panel scopes; any other
     * kind throws IllegalStateException.
     */
    private fun ChatMode.toModelScope(): ModelScope = when (this.kind) {
        "Ask" -> ModelScope.ChatPanel
        "Edit" -> ModelScope.EditPanel
        "Agent" -> ModelScope.AgentPanel
        else -> throw IllegalStateException("Unknown chat mode ${this.kind}")
    }
}
