/*
 * Builds a bordered Swing panel that shows a list of message parts as read-only HTML, with a
 * Continue button and a Cancel button beneath it. Text parts are HTML-escaped, and their newlines
 * become line breaks. Action links become anchors whose href is the enum constant's name, and
 * clicking one maps that name back to an ActionLinkType and opens the matching settings page.
 * Continue publishes onContinue on the message bus it finds through the panel's data context. Both
 * buttons then call onSubmit and detach the panel from its parent.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.message.MessageContent.ActionLinkType
import com.github.cyvotia.agent.message.MessageContent.MessagePart
import com.github.cyvotia.agent.message.MessageContent.MessagePart.ActionLink
import com.github.cyvotia.agent.message.MessageContent.MessagePart.Text
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.listener.ContinuationListener
import com.github.cyvotia.platform.utils.escapeHtml
import com.github.cyvotia.settings.SettingsNavigationUtil
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.intellij.ide.DataManager
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.project.Project
import com.intellij.ui.ClientProperty
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextPane
import javax.swing.event.HyperlinkEvent
import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.html.StyleSheet

/**
 * Confirmation panel showing a message with action links and Continue / Cancel buttons.
 */
class ContinueConfirmationPanel(
    private val project: Project,
    private val messageParts: List<MessagePart>,
    private val onSubmit: (buttonClicked: JComponent) -> Unit = {},
) : JPanel(GridBagLayout()) {

    // Built in a property initializer, before the init block runs, so it can rely only on
    // constructor properties; it fills the first grid row.
    private val messagePanel: JComponent = createMessagePanel()

    val buttonPanel: JPanel = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        // The negative left inset cancels the 8-pixel gap that FlowLayout also puts before the
        // first button, so the buttons line up with the message text's left edge.
        border = BorderFactory.createEmptyBorder(0, -8, 0, 0)
        val button = JButton("Continue").apply {
            // Gives Continue the default-button look, marking it as the primary choice next to
            // Cancel.
            ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener {
                // The bus is looked up at click time; if none is found, nothing is published, but
                // onSubmit and the removal still run.
                getMessageBus()?.syncPublisher(ContinuationListener.TOPIC)?.onContinue()
                onSubmit(this)
                // Order matters: the event is published, then onSubmit runs while the panel is
                // still attached, then the panel removes itself and the parent is relaid out and
                // repainted; with no parent, the removal is skipped.
                this@ContinueConfirmationPanel.parent?.let { it.remove(this@ContinueConfirmationPanel); it.revalidate(); it.repaint() }
            }
        }
        add(button)

        add(JButton("Cancel").apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener {
                // Cancel publishes no bus event; it only reports the click and removes the panel.
                onSubmit(this)
                this@ContinueConfirmationPanel.parent?.let { it.remove(this@ContinueConfirmationPanel); it.revalidate(); it.repaint() }
            }
        })
    }

    init {
        isOpaque = false
        // The empty border adds a 12-pixel margin outside the rounded 1-pixel line.
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(12, 12, 12, 12),
            RoundLineBorder(Style.Colors.CodeBlock.Border, 1, true, 4)
        )

        // One constraints object is reused for both rows, which works because GridBagLayout copies
        // the constraints when each component is added.
        val constraints = GridBagConstraints().apply {
            gridx = 0
            fill = GridBagConstraints.BOTH
            weightx = 1.0
            weighty = 1.0
        }

        constraints.gridy = 0
        // No bottom inset here, because the button row's 8-pixel top inset already spaces the two
        // rows.
        constraints.insets = JBUI.insets(8, 8, 0, 8)
        add(messagePanel, constraints)

        constraints.gridy = 1
        constraints.insets = JBUI.insets(8)
        add(buttonPanel, constraints)
    }

    /**
     * Creates the message panel with action links support.
     */
    private fun createMessagePanel(): JComponent {
        val htmlContent = buildHtmlContent()

        val styledKit = createStyledHtmlEditorKit()

        // The styled kit is installed after the content type and before the text, so the HTML is
        // parsed against its stylesheet.
        return JTextPane().apply {
            contentType = "text/html"
            editorKit = styledKit
            text = htmlContent
            isEditable = false
            isOpaque = false
            isFocusable = false

            background = UIUtil.getPanelBackground()
            font = UIUtil.getLabelFont()

            addHyperlinkListener(::handleHyperlinkEvent)
        }
    }

    private fun buildHtmlContent(): String {
        val content = StringBuilder()
        content.append("<html><body style='margin: 0; padding: 0;'>")

        // Parts are appended in list order; an empty list yields an empty body.
        messageParts.forEach { part ->
            when (part) {
                is Text -> appendEscapedText(content, part.text)
                is ActionLink -> appendActionLink(content, part)
            }
        }

        content.append("</body></html>")
        return content.toString()
    }

    private fun appendEscapedText(content: StringBuilder, text: String) {
        // Escaping comes first so the inserted line breaks stay markup: "a<b\nc" becomes
        // "a&lt;b<br/>c".
        content.append(text.escapeHtml().replace("\n", "<br/>"))
    }

    private fun appendActionLink(content: StringBuilder, actionLink: ActionLink) {
        // Example: a link for OpenSettingsCopilotChat becomes <a
        // href='OpenSettingsCopilotChat'>…</a>, and that href is what parseActionType later
        // receives.
        content.append("<a href='${actionLink.action.name}'>${actionLink.text.escapeHtml()}</a>")
    }

    private fun createStyledHtmlEditorKit(): HTMLEditorKit {
        val font = UIUtil.getLabelFont()
        val textColor = UIUtil.getLabelForeground()
        val linkColor = JBUI.CurrentTheme.Link.Foreground.ENABLED

        return HTMLEditorKit().apply {
            styleSheet = StyleSheet().apply {
                // Font and colors are read from the current theme once, when the panel is built.
                addRule("body { font-family: ${font.family}; font-size: ${font.size}pt; color: ${textColor.toRgb()}; }")
                addRule("a { color: ${linkColor.toRgb()}; text-decoration: none; }")
                addRule("a:hover { text-decoration: underline; }")
            }
        }
    }

    // Alpha is dropped: Color(255, 128, 0) gives "rgb(255, 128, 0)".
    private fun Color.toRgb(): String = "rgb($red, $green, $blue)"

    private fun handleHyperlinkEvent(event: HyperlinkEvent) {
        // Hover enter and exit events are ignored; only a click triggers an action.
        if (event.eventType != HyperlinkEvent.EventType.ACTIVATED) return

        // The event description carries the raw href text; a name with no matching constant ends
        // handling silently.
        val actionType = parseActionType(event.description) ?: return
        handleActionLink(actionType)
    }

    private fun parseActionType(description: String): ActionLinkType? {
        return try {
            // valueOf matches the exact, case-sensitive constant name.
            ActionLinkType.valueOf(description)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private fun handleActionLink(action: ActionLinkType) {
        when (action) {
            ActionLinkType.OpenSettingsCopilotChat -> {
                SettingsNavigationUtil.showSettingsById(project, "com.github.cyvotia.settings.chat.ChatConfigurable")
            }
        }
    }

    // Returns null when no component above this panel supplies MESSAGE_BUS through the data
    // context.
    private fun getMessageBus(): CopilotMessageBus? =
        CopilotAgentDataKeys.MESSAGE_BUS.getData(DataManager.getInstance().getDataContext(this))
}
