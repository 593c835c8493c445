package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotSetModelPolicyCommand
import com.github.cyvotia.model.BuiltInModelService
import com.github.cyvotia.platform.utils.isSuccess
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.Font
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.components.service
import com.intellij.ui.ClientProperty
import com.intellij.util.application
import com.intellij.util.ui.JBUI

import java.awt.Color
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
 * Component that displays a notification about model policy requirements.
 * It shows a message when a model needs to be enabled in GitHub Copilot settings.
 *
 * @param retryOnModelPolicyGain Callback function to retry the request when model policy is gained.
 * @param modelName The name of the model to be enabled.
 * @param modelProviderName The provider of the model.
 */
class ModelPolicyNotificationComponent(retryOnModelPolicyGain: () -> Unit, modelName: String?, modelProviderName: String?, ) : JPanel(GridBagLayout()) {
    private val conversationClient: CopilotAgentConversationClient = CopilotAgentConversationClient()
    private var copilotModel: CopilotModel? = null
    private val contentPanel = object : JPanel(GridBagLayout()) {
        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = Style.Colors.modelPolicyNotificationBorder
            // The half-pixel offset and the size minus one keep the one-pixel stroke inside the
            // bounds, so the right and bottom edges are not clipped.
            g2.draw(java.awt.geom.RoundRectangle2D.Float(0.5f, 0.5f, (width - 1).toFloat(), (height - 1).toFloat(), 16f, 16f))
            g2.dispose()
        }
    }.apply {
        isOpaque = false
        isFocusable = false
        border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
    }

    private val enableButton = JButton("Enable").apply {
        ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
        isOpaque = false
        border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
        margin = JBUI.insets(0, 0, 0, 0)
    }

    private val messagePanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
        isFocusable = false
    }

    private val titleLabel: JLabel

    private val messageLabel: JLabel

    init {
        border = BorderFactory.createEmptyBorder(8, 16, 8, 16)
        isOpaque = true
        isFocusable = false

        // Resolved before the listener and the labels are built, because their visibility and text
        // depend on it.
        copilotModel = this.fetchModel(modelName, modelProviderName)

        enableButton.addActionListener {
            // Hidden before the request and never shown again, so a second click cannot send a
            // duplicate enable command.
            enableButton.isVisible = false
            application.executeOnPooledThread {
                try {
                    // A missing model id throws here, inside the try, so it ends in the catch branch
                    // with the manual-enable message.
                    val promise = this.conversationClient.setModelPolicy(
                        CopilotSetModelPolicyCommand(
                            this.copilotModel?.id ?: throw IllegalStateException("Copilot model ID is not available"),
                            "enabled"
                        )
                    )
                    // Waits up to 10 seconds (10 × 1000 = 10,000 ms) on a pooled thread, off the EDT;
                    // the outcome is shown back on the EDT.
                    val response = promise.blockingGet(10.toDuration(DurationUnit.SECONDS).inWholeMilliseconds.toInt())
                    // Both a successful promise and the literal reply "OK" are required; anything else
                    // gets the retry-later error, which has no link.
                    val succeeded = isSuccess(promise) && response == "OK"
                    application.invokeLater {
                        if (succeeded) {
                            retryOnModelPolicyGain()
                        } else {
                            addErrorMessageLabel(
                                "An error occurred while enabling ${this.copilotModel?.modelName ?: "model"}. Please retry later.",
                            )
                        }
                    }
                } catch (_: Throwable) {
                    // Catches every Throwable, including a failed or timed-out wait, and offers the
                    // settings page as the clickable fallback.
                    application.invokeLater {
                        addErrorMessageLabel(
                            "<body>Failed to enable ${this.copilotModel?.modelName ?: "model"}. Please enable it manually from " +
                                    "<a href='$COPILOT_SETTINGS'><font color='${colorToHex(Style.Colors.linkText)}'>GitHub Copilot settings</font></a></html>.",
                            COPILOT_SETTINGS
                        )
                    }
                }
            }
        }
        // Same condition as the "Model not supported" title, so the button shows only when a title
        // names a model to enable.
        enableButton.isVisible = this.copilotModel != null && this.copilotModel?.modelFamily != "auto"

        titleLabel = JLabel("<html><body style='width: 100%'>${getTitleByModel(copilotModel)}</body></html>").apply {
            isFocusable = false
            font = Font.xLarge
        }

        messageLabel = JLabel(getMessageByModel(copilotModel)).apply {
            isFocusable = false
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // The listener covers the whole label, so a click anywhere on the text opens
                    // the link, not just on the anchor.
                    BrowserUtil.browse(getLinkByModel(copilotModel))
                }
            })
            // Hidden when no model was resolved, which also keeps the click handler out of reach.
            isVisible = copilotModel != null
        }

        // The foreground colors below are set on the labels themselves
        val c = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            titleLabel.foreground = Style.Colors.PRIMARY_TEXT
            insets = JBUI.insets(0, 2, 0, 0)
        }
        messagePanel.add(titleLabel, c)
        val c2 = GridBagConstraints().apply {
            gridx = 0
            gridy = 1
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            // The message label gets the secondary text color.
            messageLabel.foreground = Style.Colors.SECONDARY_TEXT
            insets = JBUI.insets(10, 2, 0, 0)
        }
        messagePanel.add(messageLabel, c2)
        val c3 = GridBagConstraints().apply {
            gridx = 0
            gridy = 2
            anchor = GridBagConstraints.WEST
            insets = JBUI.insets(6, 0, 0, 0)
        }
        messagePanel.add(enableButton, c3)

        val c4 = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weightx = 1.0
            fill = GridBagConstraints.BOTH
        }
        contentPanel.add(messagePanel, c4)
        val c5 = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weightx = 1.0
            weighty = 1.0
            fill = GridBagConstraints.BOTH
        }
        add(contentPanel, c5)
    }

    /**
     * Gets the built-in model service instance.
     *
     * @return The BuiltInModelService instance.
     */
    private fun getBuiltInModelService(): BuiltInModelService {
        return application.service<BuiltInModelService>()
    }

    /**
     * Adds an error message label with optional link to the component.
     *
     * @param error The error message to display.
     * @param link Optional URL that will open when the message is clicked.
     */
    private fun addErrorMessageLabel(error: String, link: String? = null) {
        val errorMessageLabel = object : JPanel(GridBagLayout()) {
            override fun paintComponent(g: Graphics) {
                // Fills the rounded background first and then lets super paint the children.
                // Because the panel is not opaque, super does not cover the rounded corners with a
                // square fill.
                val g2 = g.create() as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = background
                g2.fill(java.awt.geom.RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 8f, 8f))
                g2.dispose()
                super.paintComponent(g)
            }
        }.apply {
            isFocusable = false
            isOpaque = false
            border = BorderFactory.createEmptyBorder(4, 8, 4, 8)
            background = Style.Colors.ErrorMessageBackground
        }
        val errorIconLabel = JLabel(AllIcons.General.Error).apply {
            isFocusable = false
        }
        val errorLabel = JLabel("<html>$error</html>").apply {
            isFocusable = false
            if (link != null) {
                addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        BrowserUtil.browse(link)
                    }
                })
            }
        }
        val c = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            anchor = GridBagConstraints.NORTHWEST
            weighty = 0.0
            insets = JBUI.insets(0, 0, 0, 6)
        }
        errorMessageLabel.add(errorIconLabel, c)
        val c2 = GridBagConstraints().apply {
            gridx = 1
            gridy = 0
            anchor = GridBagConstraints.NORTHWEST
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            weighty = 1.0
        }
        errorMessageLabel.add(errorLabel, c2)
        val c3 = GridBagConstraints().apply {
            gridx = 0
            // Row 3 puts the error under the button, which sits in row 2.
            gridy = 3
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            insets = JBUI.insets(6, 0, 0, 0)
        }
        messagePanel.add(errorMessageLabel, c3)
        messagePanel.revalidate()
        messagePanel.repaint()
    }

    /**
     * Fetches the model details based on the provided model and provider names.
     *
     * @param modelName The name of the model to fetch.
     * @param modelProviderName The provider of the model.
     * @return The CopilotModel instance if found, otherwise null.
     */
    private fun fetchModel(modelName: String?, modelProviderName: String?): CopilotModel? {
        try {
            if (modelName == null) {
                return null
            }
            // A model with a provider name is never looked up, so the result is null and the panel
            // shows the unsupported text.
            if (modelProviderName != null) {
                return null
            }
            // Takes the first built-in model whose name matches exactly. Any exception from the
            // service lookup also gives null.
            return this.getBuiltInModelService().models.unscoped.value.find {
                it.modelName == modelName
            }
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * Gets the title based on the provided model.
     *
     * @param model The CopilotModel instance.
     * @return The title string.
     */
    private fun getTitleByModel(model: CopilotModel?): String {
        return if (model == null || model.modelFamily == "auto") "Model not supported" else "Enable ${model.modelName} for all clients"
    }

    /**
     * Gets the message based on the provided model.
     *
     * @param model The CopilotModel instance.
     * @return The message string.
     */
    private fun getMessageByModel(model: CopilotModel?): String {
        val terms = model?.modelPolicy?.terms
        if (terms != null) {
            // Splits markdown-style terms. For example, "Accept the [terms](url)" gives "Accept
            // the ", "terms" and "url".
            val messageBeforeLink = terms.substringBefore("[")
            val messageInLink = terms.substringAfter("[", "").substringBefore("]")
            val link = terms.substringAfter("(", "").substringBefore(")")
            // Falls back to the plain terms text when either the link text or the target is empty.
            return if (messageInLink.isNotEmpty() && link.isNotEmpty()) {
                "<html><body style='width: 100%'>$messageBeforeLink <a href='${link}'><font color='${colorToHex(Style.Colors.linkText)}'>${messageInLink}</font></a></body></html>"
            } else {
                "<html><body style='width: 100%'>${terms}</body></html>"
            }
        }
        return "<html><body style='width: 100%'>The model is not supported. Please enable it first in " +
                "<a href='${COPILOT_SETTINGS}'><font color='${colorToHex(Style.Colors.linkText)}'>GitHub Copilot settings</font></a>" +
                "</body></html>."
    }

    /**
     * Gets the link based on the provided model.
     *
     * @param model The CopilotModel instance.
     * @return The link string.
     */
    private fun getLinkByModel(model: CopilotModel?): String {
        val terms = model?.modelPolicy?.terms
        // Non-greedy, so only the text inside the first pair of parentheses is returned. With no
        // match or no terms, the settings page is used.
        val p = Pattern.compile("\\((.*?)\\)")
        val m = p.matcher(terms ?: "")
        if (m.find()) {
            return m.group(1)!!
        }
        return COPILOT_SETTINGS
    }

    /**
     * Converts a Color object to a hexadecimal color code string.
     *
     * @param color The Color object to convert.
     * @return The color code as a hexadecimal string.
     */
    private fun colorToHex(color: Color): String {
        // Drops alpha. For example, Color(255, 128, 0) becomes "#ff8000".
        return String.format("#%02x%02x%02x", color.red, color.green, color.blue)
    }

    companion object {

        const val COPILOT_SETTINGS = "https://github.com/settings/copilot"

    }
}
