/*
 * Shows a run_in_terminal command for approval as one GridBag column: a bold title, the command in
 * a CodeBlock, the explanation as HTML, then Continue and Cancel buttons. Either button calls
 * handleConfirmation, which resolves the pending invocation keyed by requestIdentifier through
 * ToolConfirmationManager on the project's coroutine scope and then runs onSubmit. After that, the
 * button hides the whole panel.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.message.codeblock.CodeBlock
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationManager
import com.github.cyvotia.chat.conversation.agent.tool.ToolInvocationIdentifier
import com.github.cyvotia.chat.message.HtmlContentComponent
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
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
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.launch

/**
 * A confirmation panel for the run_in_terminal tool that shows the command in a CodeBlock,
 * its explanation and Continue/Cancel buttons.
 * @param project The project instance for context
 * @param requestIdentifier The identifier of the tool invocation being confirmed
 * @param command The command to run
 * @param explanation The explanation shown below the command
 * @param isBackground Whether the command runs in the background
 * @param parentDisposable The parent disposable for managing component lifecycle
 * @param onSubmit Callback to be executed when user submits their choice
 */
class RunInTerminalConfirmationPanel(
    private val project: Project,
    private val requestIdentifier: ToolInvocationIdentifier,
    val command: String,
    val explanation: String,
    val isBackground: Boolean,
    private val parentDisposable: Disposable,
    private val onSubmit: (JComponent) -> Unit = {}
) : JPanel(GridBagLayout()) {

    // Picked once at construction from isBackground; only the label text differs between the two
    // cases.
    val title = if (isBackground) {
        "Run Command in Terminal(Background)"
    } else {
        "Run Command in Terminal"
    }

    private val titleLabel = JLabel(title).apply {
        font = font.deriveFont(Font.BOLD)
    }
    // Transparent wrapper whose CENTER slot lets the CodeBlock stretch to the full width of its
    // grid row.
    private val commandCodeBlock = JPanel().apply {
        layout = BorderLayout()
        isOpaque = false
    }.apply {
        add(CodeBlock(project, command, "bash"), BorderLayout.CENTER)
    }
    // The explanation is supplied lazily as a lambda and shown with an empty border, so it adds no
    // frame of its own.
    private val explanationLabel = JPanel(BorderLayout()).also {
        it.add(HtmlContentComponent({ explanation }, border = BorderFactory.createEmptyBorder()), BorderLayout.CENTER)
    }

    val buttonPanel = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        // With an hgap of 8, FlowLayout also puts 8 pixels before Continue; the -8 left inset
        // cancels that so the first button starts at x = 0.
        border = BorderFactory.createEmptyBorder(0, -8, 0, 0) // Offset the leading FlowLayout gap

        // Continue button
        val continueButton = JButton("Continue").apply {
            ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            addActionListener {
                handleConfirmation(true)
                // Runs after handleConfirmation, so onSubmit has already been invoked; if onSubmit
                // hid the panel, setting it again has no further effect.
                this@RunInTerminalConfirmationPanel.isVisible = false
            }
        }

        // Cancel button
        val cancelButton = JButton("Cancel").apply {
            addActionListener {
                handleConfirmation(false)
                this@RunInTerminalConfirmationPanel.isVisible = false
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

        // Every row shares column 0 and weighty 1.0, so spare height is split equally across the
        // four rows. The top inset of 8 with 0 below spaces each row from the one above it.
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
        add(commandCodeBlock, gbc)
        gbc.gridy++
        add(explanationLabel, gbc)
        // The button row is last, so only it gets a full 8-pixel inset, which supplies the bottom
        // padding the earlier rows lack.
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
        // May be null; then the resolve is never launched, but onSubmit below still runs.
        val scope = CopilotPluginService.getCoroutineScope(project)
        scope?.launch {
            // Launched asynchronously, so the click handler returns at once; resolve may finish
            // after onSubmit and the hide have already happened.
            ToolConfirmationManager.getInstance(project).resolve(requestIdentifier, confirmed)
        }
        onSubmit.invoke(this)
    }
}
