/*
 * Asks the user to approve a generic tool call inside a rounded border, laid out as one GridBag
 * column. The column holds the request's title in bold, its message rendered as Markdown in the
 * chosen locale, its input as pretty-printed JSON, and Continue and Cancel buttons. A button click
 * calls handleConfirmation, which resolves request.identifier through ToolConfirmationManager on
 * the project's coroutine scope and then calls onSubmit; the click then hides the panel.
 * Everything shown is read from request once at construction, so later changes to the request are
 * not reflected.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.message.codeblock.CodeBlock
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationManager
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.google.gson.GsonBuilder
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.ClientProperty
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.util.Locale
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.launch

/**
 * A panel for tool confirmation that displays tool information and user input
 * before asking for user approval.
 *
 * @param project The project instance for context
 * @param request The tool confirmation request containing tool info and parameters
 * @param locale The locale used to render the message
 * @param parentDisposable The parent disposable for managing component lifecycle
 * @param onSubmit Callback to be executed when user submits their choice
 */
class ToolConfirmationPanel(
    private val project: Project,
    private val request: ToolConfirmationRequest,
    private val locale: Locale = CopilotApplicationSettings.settings().chatNaturalLanguage
        .let(CopilotChatLocale::getLocaleByDisplayLanguage),
    private val parentDisposable: Disposable,
    private val onSubmit: (JComponent) -> Unit = {}
) : JPanel(GridBagLayout()) {

    private val titleLabel = JLabel(request.title).apply {
        font = font.deriveFont(Font.BOLD)
    }

    // Uses the constructor's locale, which by default comes from the chat natural-language setting
    // mapped through CopilotChatLocale by its display language.
    private val messagePanel: MarkdownPanel = MarkdownPanel(
        project,
        request.message.orEmpty(),
        emptyList(),
        locale,
        parentDisposable,
        BorderFactory.createEmptyBorder()
    )

    private val inputPanel: JPanel = JPanel(BorderLayout()).apply {
        // A null input gets a muted italic placeholder instead of an empty code block.
        if (request.input == null) {
            // Show "No input provided" message
            val noInputLabel = JLabel("No input provided").apply {
                font = font.deriveFont(Font.ITALIC)
                foreground = Style.Colors.SECONDARY_TEXT
            }
            add(noInputLabel, BorderLayout.CENTER)
        } else {
            // Convert JsonElement to pretty JSON string and display in CodeBlock
            val gson = GsonBuilder().setPrettyPrinting().create()
            // Pretty printing spreads the JSON over indented lines; for example {"a":1} becomes
            // three lines, with "a": 1 indented by two spaces, which CodeBlock then highlights as
            // json.
            val jsonString = gson.toJson(request.input)
            add(CodeBlock(project, jsonString, "json"), BorderLayout.CENTER)
        }
    }

    val buttonPanel = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        // FlowLayout also puts its 8-pixel hgap before the first button; this -8 inset pulls
        // Continue back to the left edge.
        border = BorderFactory.createEmptyBorder(0, -8, 0, 0) // Offset the leading FlowLayout gap

        // Continue button
        val continueButton = JButton("Continue").apply {
            ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            addActionListener {
                handleConfirmation(true)
                // Hidden after handleConfirmation, so the choice has already been forwarded and
                // onSubmit has run by the time the panel disappears.
                this@ToolConfirmationPanel.isVisible = false
            }
        }

        // Cancel button
        val cancelButton = JButton("Cancel").apply {
            addActionListener {
                handleConfirmation(false)
                this@ToolConfirmationPanel.isVisible = false
            }
        }

        add(continueButton)
        add(cancelButton)
    }

    init {
        this.isOpaque = false
        this.border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(12, 12, 12, 12),
            RoundLineBorder(
                Style.Colors.CodeBlock.Border, 1, true, 4
            )
        )

        // All four rows sit in column 0 with weighty 1.0 and share spare height equally; the 0
        // bottom inset leaves the spacing to the next row's top inset.
        val gbc = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weightx = 1.0
            weighty = 1.0
            fill = GridBagConstraints.BOTH
            insets = JBUI.insets(8, 8, 0, 8)
        }

        add(titleLabel, gbc)
        gbc.gridy++
        add(messagePanel, gbc)
        gbc.gridy++
        add(inputPanel, gbc)
        // Only the last row gets an 8-pixel bottom inset, which closes the panel's padding.
        gbc.gridy++
        gbc.insets = JBUI.insets(8) // Add bottom padding
        add(buttonPanel, gbc)
    }


    /**
     * Handles the confirmation response by sending the result back to the agent and
     * executing the submit callback.
     *
     * @param confirmed Whether the user confirmed or cancelled the tool execution
     */
    private fun handleConfirmation(confirmed: Boolean) {
        // With no scope the resolve is skipped, yet onSubmit still runs.
        val scope = CopilotPluginService.getCoroutineScope(project)
        scope?.launch {
            ToolConfirmationManager.getInstance(project).resolve(request.identifier, confirmed)
        }
        onSubmit.invoke(this)
    }

}
