/*
 * A Swing panel that tells the user a chat model needs its policy enabled, with an Enable button
 * that sends a set-model-policy command and, on success, calls a retry callback. The model is
 * looked up once at construction through the model service by family. The result decides the
 * title, the terms text, the click link and whether the button is shown. A click runs the request
 * on a pooled thread and waits up to ten seconds. The outcome then returns to the event thread,
 * which either hides the button and retries or appends an error row below the message.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotSetModelPolicyCommand
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.models.getChatCopilotModelByModelFamily
import com.github.cyvotia.platform.utils.isSuccess
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.ClientProperty
import com.intellij.util.ui.JBUI
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.regex.Pattern
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Component that displays a notification message when a model policy is required.
 */
class ModelPolicyNotificationComponent(retryOnModelPolicyGain: () -> Unit, model: String) : JPanel(GridBagLayout()) {

    /**
     * Adapts a MessageComponent into the retry lambda, so callers holding the message component
     * need not build the callback themselves.
     */
    constructor(messageComponent: MessageComponent, model: String) : this(
        { messageComponent.retryOnModelPolicyGain() },
        model
    )

    private val conversationClient: CopilotAgentConversationClient = CopilotAgentConversationClient()
    private val copilotModelService: CopilotModelService = CopilotModelService()
    /**
     * Property initializers run in declaration order and fetchModel reads copilotModelService, so
     * this must stay below that field; declared earlier, the lookup would fail and be swallowed
     * into null.
     */
    private var copilotModel: CopilotModel? = fetchModel(model)
    private val contentPanel: JPanel
    private val enableButton: JButton
    private val messagePanel: JPanel

    companion object {
        /**
         * Fallback target for the message link and the link in the manual-enable error.
         */
        const val COPILOT_SETTINGS = "https://github.com/settings/copilot"
    }

    init {
        val gridBagLayout = GridBagLayout()
        // Paints a rounded background behind the transparent panel
        contentPanel = object : JPanel(gridBagLayout) {
            // The panel is non-opaque, so super.paintComponent fills no background; the rounded
            // rectangle here is the only visible background. The 12-pixel arcs give the corners,
            // and width-1/height-1 keeps the edge inside the bounds.
            override fun paintComponent(g: Graphics) {
                // Drawing happens on a copy so the antialiasing hint and colour do not carry over
                // to the shared Graphics used by later painting; the copy is disposed in finally.
                val g2 = g.create() as Graphics2D
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    g2.color = background
                    g2.fillRoundRect(0, 0, width - 1, height - 1, 12, 12)
                } finally {
                    g2.dispose()
                }
                super.paintComponent(g)
            }
        }

        contentPanel.isOpaque = false //To make it transparent
        contentPanel.border = BorderFactory.createEmptyBorder(12, 12, 12, 12)

        enableButton = JButton("Enable")
        // Gives the button the default-button style under the Darcula look and feel.
        ClientProperty.put(enableButton, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
        enableButton.isOpaque = false

        enableButton.addActionListener {
            // Disabled while the request runs off the EDT, so a second click cannot send it again.
            enableButton.isEnabled = false
            ApplicationManager.getApplication().executeOnPooledThread {
                try {
                    // Uses the resolved model id, falling back to the raw string passed in when
                    // the lookup returned null.
                    val promise = conversationClient.setModelPolicy(
                        CopilotSetModelPolicyCommand(
                            copilotModel?.id ?: model,
                            "enabled"
                        )
                    )
                    // Blocks this pooled thread for at most 10 seconds, which is 10000
                    // milliseconds as an Int.
                    val response = promise.blockingGet(
                        10.toDuration(DurationUnit.SECONDS).inWholeMilliseconds.toInt()
                    )
                    // Success needs both a successful promise and the exact response "OK"; any
                    // other reply, including null, takes the error branch.
                    val succeeded = promise.isSuccess() && response == "OK"
                    // Swing components may only be changed on the event thread, so the result is
                    // handed back through invokeLater.
                    ApplicationManager.getApplication().invokeLater {
                        if (succeeded) {
                            enableButton.isVisible = false
                            // Hiding the button before retrying keeps the policy from being
                            // enabled again from this panel.
                            retryOnModelPolicyGain()
                        } else {
                            // The button stays disabled after a failure, so the user cannot retry
                            // from this panel; only the error row is added.
                            enableButton.isEnabled = false
                            addErrorMessageLabel("An error occurred while enabling $model. Please retry later.")
                        }
                    }
                } catch (_: Throwable) {
                    ApplicationManager.getApplication().invokeLater {
                        enableButton.isEnabled = false
                        addErrorMessageLabel(
                            "Failed to enable $model. Please enable it manually from [Copilot policies].",
                            COPILOT_SETTINGS
                        )
                    }
                }
            }
        }

        messagePanel = JPanel(GridBagLayout())
        messagePanel.isOpaque = false
        border = BorderFactory.createEmptyBorder(8, 16, 8, 16)
        isOpaque = true

        // Shown only for a resolved model whose family is not "auto", matching getTitleByModel,
        // which treats both other cases as unsupported.
        enableButton.isVisible = copilotModel != null && copilotModel?.modelFamily != "auto"

        val messageTitle = getTitleByModel(copilotModel)
        val messageMessage = getMessageByModel(copilotModel)
        val messageLink = getLinkByModel(copilotModel)

        // A body width of 100% lets the HTML label wrap to the panel width instead of growing in
        // one line.
        val messageTitleLabel = JLabel("<html><body style='width: 100%'>$messageTitle</body></html>")
        messageTitleLabel.font = messageTitleLabel.font.deriveFont(16f)
        val messageMessageLabel = JLabel(messageMessage)
        // JLabel does not follow anchors in its HTML, so a click anywhere on the label opens
        // messageLink instead.
        messageMessageLabel.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                BrowserUtil.browse(messageLink)
            }
        })
        // When the lookup failed, only the title is visible.
        messageMessageLabel.isVisible = copilotModel != null

        var gbc = GridBagConstraints()
        gbc.gridx = 0
        gbc.gridy = 0
        gbc.anchor = GridBagConstraints.WEST
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        messageTitleLabel.foreground = Style.Colors.PRIMARY_TEXT
        gbc.insets = JBUI.insetsBottom(8)
        messagePanel.add(messageTitleLabel, gbc)

        gbc = GridBagConstraints()
        gbc.gridx = 0
        gbc.gridy = 1
        gbc.anchor = GridBagConstraints.WEST
        gbc.fill = GridBagConstraints.HORIZONTAL
        gbc.weightx = 1.0
        messageMessageLabel.foreground = Style.Colors.SECONDARY_TEXT
        messagePanel.add(messageMessageLabel, gbc)

        gbc = GridBagConstraints()
        gbc.gridx = 0
        gbc.gridy = 2
        gbc.anchor = GridBagConstraints.WEST
        messagePanel.add(enableButton, gbc)

        gbc = GridBagConstraints()
        gbc.gridx = 0
        gbc.gridy = 0
        gbc.weightx = 1.0
        gbc.fill = GridBagConstraints.BOTH
        // Nests the message column in the rounded panel, then the rounded panel in this outer
        // panel, filling both axes so the background covers all the space.
        contentPanel.add(messagePanel, gbc)

        gbc = GridBagConstraints()
        gbc.gridx = 0
        gbc.gridy = 0
        gbc.weightx = 1.0
        gbc.weighty = 1.0
        gbc.fill = GridBagConstraints.BOTH
        add(contentPanel, gbc)
    }

    /**
     * Appends a red error row with an icon in row 3, below the Enable button in row 2. The layout
     * is revalidated because the row is added after the panel is shown.
     */
    private fun addErrorMessageLabel(error: String, link: String? = null) {
        val innerPanel = JPanel(GridBagLayout())
        innerPanel.add(
            JLabel(AllIcons.General.Error),
            leftConstraint()
        )

        val errorLabel = JLabel("<html><font color='#DB5C5C'>$error</font></html>")
        // Only a given link makes the error text clickable; without one the label is plain text.
        if (link != null) {
            errorLabel.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    BrowserUtil.browse(link)
                }
            })
        }
        errorLabel.border = BorderFactory.createEmptyBorder(0, 7, 0, 0)
        innerPanel.add(errorLabel, rightConstraint())

        innerPanel.border = Style.Borders.notificationBelowEmptyMessageBorder

        val constraints = GridBagConstraints()
        constraints.gridx = 0
        constraints.gridy = 3
        constraints.anchor = GridBagConstraints.WEST
        constraints.fill = GridBagConstraints.HORIZONTAL
        constraints.weightx = 1.0

        messagePanel.add(innerPanel, constraints)
        messagePanel.revalidate()
        messagePanel.repaint()
    }

    /**
     * Icon column: fixed width in column 0.
     */
    private fun leftConstraint(): GridBagConstraints {
        val c = GridBagConstraints()
        c.weightx = 0.0
        c.gridwidth = 1
        c.gridx = 0
        return c
    }

    /**
     * Text column: takes the rest of the row and stretches horizontally.
     */
    private fun rightConstraint(): GridBagConstraints {
        val c = GridBagConstraints()
        c.fill = GridBagConstraints.HORIZONTAL
        c.weightx = 1.0
        c.gridwidth = GridBagConstraints.REMAINDER
        c.gridx = 1
        return c
    }

    /**
     * Any lookup exception becomes null, which the rest of the panel shows as the "not supported"
     * state.
     */
    private fun fetchModel(model: String): CopilotModel? {
        return try {
            copilotModelService.getChatCopilotModelByModelFamily(model)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Both a missing model and the "auto" family give the unsupported title.
     */
    private fun getTitleByModel(model: CopilotModel?): String {
        return when {
            model == null -> "Model not supported"
            model.modelFamily != "auto" -> "Enable ${model.modelName} for all clients"
            else -> "Model not supported"
        }
    }

    /**
     * Splits terms of the form "text [label](url)". For "Read [the terms](u)" it gives description
     * "Read ", linkText "the terms" and link "u". If either part is empty, the raw terms are
     * shown; with no terms, a fixed text pointing to the settings page is used.
     */
    private fun getMessageByModel(model: CopilotModel?): String {
        return model?.modelPolicy?.terms?.let { terms ->
            val description = terms.substringBefore("[")
            val linkText = terms.substringAfter("[", "").substringBefore("]")
            val link = terms.substringAfter("(", "").substringBefore(")")

            if (linkText.isNotEmpty() && link.isNotEmpty()) {
                "<html><body style='width: 100%'>$description <a href='$link'>[$linkText]</a></body></html>"
            } else {
                "<html><body style='width: 100%'>$terms</body></html>"
            }
        } ?: "<html><body style='width: 100%'>The model is not supported. Please enable it first in <a href='$COPILOT_SETTINGS'>[GitHub Copilot settings]</a></body></html>."
    }

    /**
     * Takes the first parenthesised group with a lazy match, so "Read [t](u) and (v)" gives "u".
     * When there are no terms or no match, it falls back to the settings page.
     */
    private fun getLinkByModel(model: CopilotModel?): String {
        val terms = model?.modelPolicy?.terms ?: ""
        val regex = "\\((.*?)\\)"
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(terms)

        return if (matcher.find()) {
            matcher.group(1)
        } else {
            COPILOT_SETTINGS
        }
    }
}
