/*
 * Shows a confirmation card for a tool call request, made of the request title, a markdown
 * message, the request input as pretty-printed JSON (or an italic placeholder) and a row of
 * buttons. When a server name can be extracted from the request, the allow button becomes an
 * option button whose dropdown offers session or permanent approval for the server and, when a
 * tool name is also present, for the tool. Every button calls handleConfirmation with one
 * ConfirmationAction and then hides the panel. handleConfirmation launches the matching
 * ToolConfirmationManager call on the project's coroutine scope and calls onSubmit.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.message.codeblock.CodeBlock
import com.github.cyvotia.agent.message.markdown.MarkdownPane
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationManager
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest
import com.github.cyvotia.chat.conversation.utils.escapeMnemonics
import com.github.cyvotia.chat.conversation.utils.extractMcpServerName
import com.github.cyvotia.chat.conversation.utils.extractMcpToolName
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.google.gson.GsonBuilder
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.project.Project
import com.intellij.ui.ClientProperty
import com.intellij.ui.components.JBOptionButton
import com.intellij.util.ui.JBUI
import kotlinx.coroutines.launch
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class ToolConfirmationPanel(
    private val project: Project,
    private val request: ToolConfirmationRequest,
    private val onSubmit: (component: JComponent) -> Unit = {},
) : JPanel(GridBagLayout()) {
    // Kotlin initializes properties in declaration order, so both names must stay above
    // buttonPanel, whose initializer reads them to decide which buttons to build.
    private val mcpServerName: String? = extractMcpServerName(request)
    private val mcpToolName: String? = extractMcpToolName(request)
    private val titleLabel =
        JLabel(request.title).apply {
            font = font.deriveFont(Font.BOLD)
        }

    private val messagePanel =
        MarkdownPane(project, request.message, emptyList())

    private val inputPanel =
        JPanel(BorderLayout()).apply {
            // A null input gets a muted placeholder label instead of an empty code block.
            if (request.input == null) {
                val label =
                    JLabel("No input provided").apply {
                        font = font.deriveFont(Font.ITALIC)
                        foreground = Style.Colors.SECONDARY_TEXT
                    }
                add(label, BorderLayout.CENTER)
            } else {
                // Pretty printing spreads the serialized input over indented lines before it is
                // shown in a CodeBlock highlighted as json.
                val gson = GsonBuilder().setPrettyPrinting().create()
                val json = gson.toJson(request.input)
                val codeBlock = CodeBlock(project, json, "json")
                add(codeBlock, BorderLayout.CENTER)
            }
        }

    // Each constant maps to exactly one ToolConfirmationManager call in handleConfirmation.
    private enum class ConfirmationAction {
        ACCEPT,
        ACCEPT_TOOL_FOR_SESSION,
        ACCEPT_TOOL_GLOBALLY,
        ACCEPT_SERVER_FOR_SESSION,
        ACCEPT_SERVER_GLOBALLY,
        DISMISS,
    }

    val buttonPanel: JPanel =
        JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            isOpaque = false
            // FlowLayout also puts its 8 pixel horizontal gap before the first component, and the
            // -8 left inset cancels it so the first button lines up with the card's left edge.
            border = BorderFactory.createEmptyBorder(0, -8, 0, 0)

            // Only the button labels change for this request name; the actions sent to the manager
            // are the same as for any other request.
            val isContinueConfirmation =
                request.name == "internal.tool_calling_loop_continue_confirmation"
            val allowButtonText = if (isContinueConfirmation) "Continue" else "Allow"
            val skipButtonText = if (isContinueConfirmation) "Cancel" else "Skip"

            // mcpServerName is a private val, so the null check smart-casts it to String for the
            // action labels below.
            if (mcpServerName != null) {
                val allowAction =
                    object : AbstractAction(allowButtonText) {
                        override fun actionPerformed(e: ActionEvent) {
                            // The main part of the option button approves this single call only,
                            // like the plain button in the non-server branch.
                            handleConfirmation(ConfirmationAction.ACCEPT)
                            this@ToolConfirmationPanel.isVisible = false
                        }
                    }
                val allowServerInSessionAction =
                    object : AbstractAction("Allow tools from ${mcpServerName.escapeMnemonics()} in this Session") {
                        override fun actionPerformed(e: ActionEvent) {
                            handleConfirmation(ConfirmationAction.ACCEPT_SERVER_FOR_SESSION)
                            this@ToolConfirmationPanel.isVisible = false
                        }
                    }
                val alwaysAllowServerAction =
                    object : AbstractAction("Always Allow tools from ${mcpServerName.escapeMnemonics()}") {
                        override fun actionPerformed(e: ActionEvent) {
                            handleConfirmation(ConfirmationAction.ACCEPT_SERVER_GLOBALLY)
                            this@ToolConfirmationPanel.isVisible = false
                        }
                    }
                // With both names, for example server fs and tool read, the dropdown lists four
                // entries with the tool-level ones first. With only a server name it lists the two
                // server-level entries.
                val dropdownActions =
                    if (mcpToolName != null) {
                        val allowToolInSessionAction =
                            object : AbstractAction("Allow ${mcpToolName.escapeMnemonics()} in this Session") {
                                override fun actionPerformed(e: ActionEvent) {
                                    handleConfirmation(ConfirmationAction.ACCEPT_TOOL_FOR_SESSION)
                                    this@ToolConfirmationPanel.isVisible = false
                                }
                            }
                        val alwaysAllowToolAction =
                            object : AbstractAction("Always Allow ${mcpToolName.escapeMnemonics()}") {
                                override fun actionPerformed(e: ActionEvent) {
                                    handleConfirmation(ConfirmationAction.ACCEPT_TOOL_GLOBALLY)
                                    this@ToolConfirmationPanel.isVisible = false
                                }
                            }
                        arrayOf(
                            allowToolInSessionAction,
                            alwaysAllowToolAction,
                            allowServerInSessionAction,
                            alwaysAllowServerAction,
                        )
                    } else {
                        arrayOf(
                            allowServerInSessionAction,
                            alwaysAllowServerAction,
                        )
                    }
                val optionButton = JBOptionButton(allowAction, dropdownActions)
                // This turns off the separator that JBOptionButton can add to its dropdown
                // entries.
                optionButton.setAddSeparator(false)
                // Setting DEFAULT_STYLE_KEY draws the allow button in the IDE's default-button
                // style, so it stands out from Skip.
                ClientProperty.put(optionButton, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
                add(optionButton)
            } else {
                // Without a server name there is nothing to approve for a session or permanently,
                // so one plain button accepts this call only.
                val button =
                    JButton(allowButtonText).apply {
                        ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
                        addActionListener {
                            handleConfirmation(ConfirmationAction.ACCEPT)
                            this@ToolConfirmationPanel.isVisible = false
                        }
                    }
                add(button)
            }

            // Skip button
            val skipButton =
                JButton(skipButtonText).apply {
                    addActionListener {
                        // Skipping sends DISMISS through the same path as the accept actions, so
                        // onSubmit also runs for it.
                        handleConfirmation(ConfirmationAction.DISMISS)
                        this@ToolConfirmationPanel.isVisible = false
                    }
                }
            add(skipButton)
        }

    init {
        isOpaque = false
        // The empty outer border leaves 12 pixels of space around the rounded one-pixel outline
        // drawn in the code block border color.
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(12, 12, 12, 12),
            RoundLineBorder(
                Style.Colors.CodeBlock.Border,
                1,
                true,
                4,
            ),
        )

        // GridBagLayout copies the constraints on each add, so one object is reused and only gridy
        // and insets change between rows. weighty of 1.0 on every row splits any extra height
        // evenly among the four rows.
        val constraints =
            GridBagConstraints().apply {
                gridx = 0
                fill = GridBagConstraints.BOTH
                weightx = 1.0
                weighty = 1.0
            }

        constraints.gridy = 0
        // The first three rows have no bottom inset, so the 8 pixel top inset of the next row is
        // the only gap between them.
        constraints.insets = JBUI.insets(8, 8, 0, 8)
        add(titleLabel, constraints)

        constraints.gridy = 1
        add(messagePanel, constraints)

        constraints.gridy = 2
        add(inputPanel, constraints)

        constraints.gridy = 3
        // The button row takes 8 pixels on all sides and so also keeps that space above the card's
        // bottom edge.
        constraints.insets = JBUI.insets(8)
        add(buttonPanel, constraints)
    }

    // The manager call runs in a coroutine, so this method returns before the confirmation is
    // recorded. If the project has no coroutine scope, no manager call is made, but onSubmit still
    // runs.
    private fun handleConfirmation(action: ConfirmationAction) {
        val scope = CopilotPluginService.getCoroutineScope(project)
        scope?.launch {
            val confirmationManager = ToolConfirmationManager.getInstance()
            when (action) {
                ConfirmationAction.ACCEPT -> {
                    confirmationManager.accept(request.identifier, project)
                }

                ConfirmationAction.ACCEPT_TOOL_FOR_SESSION -> {
                    // The dropdown entries for tool and server approval are only created when the
                    // needed names are non-null, so the elvis checks restate that rule. Any
                    // exception they throw is raised inside the launched coroutine and not to the
                    // button handler.
                    confirmationManager.acceptToolForSession(
                        request.identifier,
                        project,
                        mcpServerName ?: throw IllegalArgumentException("mcpServerName must not be null for ACCEPT_TOOL_FOR_SESSION"),
                        mcpToolName ?: throw IllegalArgumentException("mcpToolName must not be null for ACCEPT_TOOL_FOR_SESSION"),
                    )
                }

                ConfirmationAction.ACCEPT_TOOL_GLOBALLY -> {
                    confirmationManager.acceptToolGlobally(
                        request.identifier,
                        project,
                        mcpServerName ?: throw IllegalArgumentException("mcpServerName must not be null for ACCEPT_TOOL_GLOBALLY"),
                        mcpToolName ?: throw IllegalArgumentException("mcpToolName must not be null for ACCEPT_TOOL_GLOBALLY"),
                    )
                }

                ConfirmationAction.ACCEPT_SERVER_FOR_SESSION -> {
                    confirmationManager.acceptServerForSession(
                        request.identifier,
                        project,
                        mcpServerName ?: throw IllegalArgumentException("mcpServerName must not be null for ACCEPT_SERVER_FOR_SESSION"),
                    )
                }

                ConfirmationAction.ACCEPT_SERVER_GLOBALLY -> {
                    confirmationManager.acceptServerGlobally(
                        request.identifier,
                        project,
                        mcpServerName ?: throw IllegalArgumentException("mcpServerName must not be null for ACCEPT_SERVER_GLOBALLY"),
                    )
                }

                ConfirmationAction.DISMISS -> {
                    confirmationManager.dismiss(request.identifier, project)
                }
            }
        }
        // onSubmit gets this panel right after launch, before the manager call finishes, and
        // before the calling button handler sets the panel invisible.
        onSubmit(this)
    }
}
