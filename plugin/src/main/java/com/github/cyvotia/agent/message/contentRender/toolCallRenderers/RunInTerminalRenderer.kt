/*
 * Builds a Swing panel for a terminal command requested by an agent tool call, and picks one of
 * three layouts once, from the status given at construction. While confirmation is pending it
 * shows a rounded, collapsible card: clicking the header toggles a details section with the
 * command, the explanation and Cancel/Continue buttons. Those buttons go through
 * handleConfirmation to ToolConfirmationManager on a coroutine, then hide the panel and call the
 * optional callback. Running and completed states show the command beside a status icon, plus an
 * "Open terminal" link that focuses the Terminal tool window. The header, the details section and
 * toggleExpansion share isExpanded, detailsPanel and toggleIcon.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationManager
import com.github.cyvotia.chat.conversation.agent.tool.ToolInvocationIdentifier
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.manager.StickyScrollingManager
import com.intellij.icons.AllIcons
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.ClientProperty
import com.intellij.ui.RoundedLineBorder
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Container
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import org.jetbrains.plugins.terminal.TerminalOptionsProvider
import kotlinx.coroutines.launch

/**
 * Renderer for terminal tool calls.
 *
 * Features:
 * - "Cancel" and "Continue" buttons while the command awaits confirmation
 */
class RunInTerminalRenderer(
    private val project: Project,
    private val command: String,
    private val explanation: String,
    private val isBackground: Boolean,
    private val status: RunInTerminalStatus,
    private val requestIdentifier: ToolInvocationIdentifier? = null,
    private val onConfirmationSubmit: (() -> Unit)? = null
) : JPanel(BorderLayout()) {

    /**
     * Starts true, so the confirmation details are visible at first. createHeaderPanel reads it to
     * pick the initial chevron, and toggleExpansion flips it.
     */
    private var isExpanded = true
    /**
     * Assigned only in createConfirmationLayout, so it stays null in the running and completed
     * layouts, which have no clickable header.
     */
    private var detailsPanel: JPanel? = null
    /**
     * Set by createHeaderPanel so toggleExpansion can swap the chevron without searching the
     * component tree.
     */
    private var toggleIcon: JLabel? = null

    init {
        isOpaque = false
        border = Style.Borders.AgentToolCallPanelBorder

        // status is a val and the layout is built only here, so this panel never switches layout
        // after construction.
        when (status) {
            RunInTerminalStatus.PENDING_CONFIRMATION -> createConfirmationLayout()
            RunInTerminalStatus.RUNNING -> createRunningLayout()
            RunInTerminalStatus.SUCCESS, RunInTerminalStatus.FAILED, RunInTerminalStatus.CANCELLED ->
                createCompletedLayout()
        }
    }

    /**
     * Stacks the header above the details inside one rounded border, so collapsing leaves only the
     * header row inside the outline.
     */
    private fun createConfirmationLayout() {
        val borderedContainer = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = RoundedLineBorder(
                Style.Colors.ToolCall.Border,
                JBUI.scale(16),
                JBUI.scale(1)
            )
        }

        val headerPanel = createHeaderPanel()
        borderedContainer.add(headerPanel)

        // Collapsible details panel with command, explanation and buttons
        detailsPanel = createDetailsPanel(showExplanation = true, showButtons = true)
        // Visibility follows isExpanded, so the initial true value shows the details straight
        // away.
        detailsPanel?.isVisible = isExpanded
        // The non-null assertion holds because detailsPanel was assigned two lines above.
        borderedContainer.add(detailsPanel!!)

        add(borderedContainer, BorderLayout.CENTER)
    }

    private fun createRunningLayout() {
        // AnimatedIcon.Default gives a spinner that animates for as long as this running layout is
        // shown.
        val statusIcon = JLabel(AnimatedIcon.Default(), JLabel.LEFT)
        createCommandWithStatusLayout(statusIcon)
    }

    /**
     * Builds a link-styled label instead of a button; mouse listeners supply the click action and
     * the hover underline.
     */
    private fun createOpenTerminalLink(): JLabel {
        return JLabel("Open terminal").apply {
            foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    openTerminal()
                }
                override fun mouseEntered(e: MouseEvent) {
                    // Hovering wraps the text in HTML underline tags, and mouseExited restores the
                    // plain text.
                    text = "<html><u>Open terminal</u></html>"
                }
                override fun mouseExited(e: MouseEvent) {
                    text = "Open terminal"
                }
            })
        }
    }

    /**
     * Detect shell language from the configured terminal shell path.
     * Returns a language identifier compatible with IntelliJ syntax highlighting.
     */
    private fun detectShellLanguage(): String {
        // Matches substrings case-insensitively in this order, so the first hit wins. For example,
        // "C:\\Program Files\\PowerShell\\7\\pwsh.exe" gives "powershell",
        // "C:\\Windows\\System32\\cmd.exe" gives "batch" and "/bin/zsh" gives "zsh". Any exception
        // falls back to "shell".
        return try {
            // A null shell path returns "shell" before any matching is attempted.
            val shellPath = TerminalOptionsProvider.getInstance().shellPath ?: return "shell"
            when {
                shellPath.contains("powershell", ignoreCase = true) -> "powershell"
                shellPath.contains("pwsh", ignoreCase = true) -> "powershell"
                shellPath.contains("cmd", ignoreCase = true) -> "batch"
                shellPath.contains("bash", ignoreCase = true) -> "bash"
                shellPath.contains("zsh", ignoreCase = true) -> "zsh"
                else -> "shell"
            }
        } catch (e: Exception) {
            "shell"
        }
    }

    private fun openTerminal() {
        val toolWindowManager = ToolWindowManager.getInstance(project)
        // The tool window is looked up by the id "Terminal"; if none is registered, the click does
        // nothing.
        val terminalWindow = toolWindowManager.getToolWindow("Terminal") ?: return

        // Try to select the Copilot terminal tab before activating
        try {
            // contentManagerIfCreated avoids forcing the content manager into existence. When it
            // is null, no tab is selected and the window is simply activated.
            val contentManager = terminalWindow.contentManagerIfCreated
            // Takes the first tab whose display name starts with "Copilot"; tabs with a null name
            // never match.
            val copilotTab = contentManager?.contents?.find { it.displayName?.startsWith("Copilot") == true }
            if (copilotTab != null) {
                contentManager?.setSelectedContent(copilotTab)
            }
        } catch (e: Exception) {
            // Failure to select the tab is only logged, so the window is still activated below.
            GitHubLogger(RunInTerminalRenderer::class.java).warn("Failed to select Copilot terminal tab", e)
        }
        // Passing null means no callback runs after activation.
        terminalWindow.activate(null)
    }

    private fun createCompletedLayout() {
        val statusIcon = createCompletedStatusIcon()
        createCommandWithStatusLayout(statusIcon)
    }

    /**
     * Creates layout with command code block and status icon on the left.
     */
    private fun createCommandWithStatusLayout(statusIcon: JLabel) {
        // The horizontal gap separates the status icon in WEST from the content in CENTER.
        val mainPanel = JPanel(BorderLayout(Style.Dimensions.GAP_MEDIUM, 0)).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(0, Style.Dimensions.PADDING_MEDIUM, 0, 0)
        }

        // Status icon wrapper to align with first line of command text
        val statusIconWrapper = JPanel(BorderLayout()).apply {
            isOpaque = false
            // The scaled 6-pixel top inset moves the icon down to the first text line of the code
            // block.
            border = BorderFactory.createEmptyBorder(JBUI.scale(6), 0, 0, 0) // Align with command text
            add(statusIcon, BorderLayout.NORTH)
        }
        mainPanel.add(statusIconWrapper, BorderLayout.WEST)

        // Content panel with command code block and open terminal link
        val contentPanel = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)

            val shellLanguage = detectShellLanguage()
            // Unlike the confirmation details, which always pass "shell", this code block uses the
            // language detected from the terminal settings.
            val codeBlockPanel = ToolContentComponents.createRoundedCodeBlock(project, command, shellLanguage, 8).apply {
                // With a Y_AXIS BoxLayout, every child needs the same alignmentX. Mixed values
                // would offset the children horizontally from each other.
                alignmentX = LEFT_ALIGNMENT
            }
            add(codeBlockPanel)

            add(Box.createVerticalStrut(JBUI.scale(6)))

            val openTerminalLabel = createOpenTerminalLink().apply {
                alignmentX = LEFT_ALIGNMENT
            }
            add(openTerminalLabel)
        }

        mainPanel.add(contentPanel, BorderLayout.CENTER)
        add(mainPanel, BorderLayout.CENTER)
    }

    /**
     * Creates the status icon for completed state (success, failed, cancelled).
     */
    private fun createCompletedStatusIcon(): JLabel {
        // Only SUCCESS, FAILED and CANCELLED reach here from init. Other statuses get an empty
        // label.
        return when (status) {
            RunInTerminalStatus.SUCCESS -> {
                JLabel(CopilotIcons.GreyCheckmark, JLabel.LEFT).apply {
                    toolTipText = "Completed successfully"
                }
            }
            RunInTerminalStatus.FAILED -> {
                JLabel(CopilotIcons.ToolCallError, JLabel.LEFT).apply {
                    toolTipText = "Command failed"
                }
            }
            RunInTerminalStatus.CANCELLED -> {
                JLabel(CopilotIcons.Cancelled, JLabel.LEFT).apply {
                    toolTipText = "Cancelled"
                }
            }
            else -> JLabel()
        }
    }

    /**
     * Header panel with terminal icon, title, and expand/collapse chevron.
     */
    private fun createHeaderPanel(): JPanel {
        // The scaled 10-pixel side insets and small vertical padding set the header row's size
        // inside the rounded border.
        return JPanel(BorderLayout(JBUI.scale(6), 0)).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(
                Style.Dimensions.PADDING_SMALL, JBUI.scale(10),
                Style.Dimensions.PADDING_SMALL, JBUI.scale(10)
            )
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

            // The listener sits on the whole header, so a click anywhere on the row toggles the
            // details.
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    toggleExpansion()
                }
            })

            // Left side: terminal icon + title
            val leftPanel = JPanel(BorderLayout(JBUI.scale(6), 0)).apply {
                isOpaque = false

                val terminalIcon = JLabel(AllIcons.Debugger.Console)
                add(terminalIcon, BorderLayout.WEST)

                // The background flag changes only the title text, not the behaviour of this
                // panel.
                val title = if (isBackground) "Run command in terminal (background)" else "Run command in terminal"
                val titleLabel = JLabel(title).apply {
                    foreground = Style.Colors.SECONDARY_TEXT
                }
                add(titleLabel, BorderLayout.CENTER)
            }
            add(leftPanel, BorderLayout.CENTER)

            // Right side: chevron toggle icon
            val chevron = JLabel(
                if (isExpanded) CopilotIcons.ChevronDown else CopilotIcons.ChevronRight
            ).apply {
                foreground = Style.Colors.SECONDARY_TEXT
                border = BorderFactory.createEmptyBorder(0, JBUI.scale(4), 0, 0)
            }
            // Keeping this reference lets toggleExpansion change the icon in place.
            toggleIcon = chevron
            add(chevron, BorderLayout.EAST)
        }
    }

    /**
     * Details panel with code block, optional explanation, and optional Cancel/Continue buttons.
     */
    private fun createDetailsPanel(showExplanation: Boolean, showButtons: Boolean): JPanel {
        val panel = JPanel(BorderLayout()).apply {
            isOpaque = false
            // The 1-pixel top matte line separates the details from the header, and the empty
            // border adds the inner padding.
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Style.Colors.ToolCall.Separator),
                BorderFactory.createEmptyBorder(
                    JBUI.scale(8), JBUI.scale(12),
                    JBUI.scale(12), JBUI.scale(12)
                )
            )
        }

        val contentPanel = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)

            // Command code block
            val codeBlockPanel = ToolContentComponents.createRoundedCodeBlock(project, command, "shell", 8).apply {
                alignmentX = LEFT_ALIGNMENT
            }
            add(codeBlockPanel)

            // Description below the code block
            if (showExplanation && explanation.isNotBlank()) {
                add(Box.createVerticalStrut(JBUI.scale(8)))
                // The explanation is escaped before being wrapped in html tags, so characters like
                // < and & show literally instead of being read as markup.
                val descLabel = JLabel("<html>${StringUtil.escapeXmlEntities(explanation)}</html>").apply {
                    foreground = Style.Colors.SECONDARY_TEXT
                    // Copies the font of a fresh JLabel, which resets it to the default label
                    // font.
                    font = JLabel().font
                    border = BorderFactory.createEmptyBorder(0, JBUI.scale(1), 0, 0)
                }
                val descWrapper = JPanel(BorderLayout()).apply {
                    isOpaque = false
                    alignmentX = LEFT_ALIGNMENT
                    // Placing the label in WEST of a BorderLayout wrapper keeps it at its
                    // preferred width at the left edge.
                    add(descLabel, BorderLayout.WEST)
                }
                add(descWrapper)
            }

            // Continue/Cancel buttons
            if (showButtons && requestIdentifier != null) {
                add(Box.createVerticalStrut(JBUI.scale(12)))
                add(createButtonPanel())
            }
        }

        panel.add(contentPanel, BorderLayout.CENTER)
        return panel
    }

    /**
     * Button panel with a "Cancel" button and a default-styled "Continue" button.
     */
    private fun createButtonPanel(): JPanel {
        return JPanel().apply {
            isOpaque = false
            alignmentX = LEFT_ALIGNMENT
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            border = BorderFactory.createEmptyBorder()

            add(JButton(CopilotBundle.get("copilot.chat.toolCall.runInTerminal.cancel.button")).apply {
                addActionListener { handleConfirmation(false) }
            })

            add(Box.createHorizontalStrut(JBUI.scale(8)))

            add(JButton(CopilotBundle.get("copilot.chat.toolCall.runInTerminal.continue.button")).apply {
                // This client property gives Continue the default-button style, so it stands out
                // from Cancel.
                ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
                addActionListener { handleConfirmation(true) }
            })
        }
    }

    /**
     * Handle user confirmation (continue) or cancellation of the pending tool call.
     * The continue case goes through [ToolConfirmationManager.accept]; the cancel
     * case goes through [ToolConfirmationManager.dismiss].
     */
    private fun handleConfirmation(confirmed: Boolean) {
        // With no identifier the method returns at once: the panel stays visible and the callback
        // is not called.
        val identifier = requestIdentifier ?: return
        // accept or dismiss runs asynchronously on the plugin's coroutine scope. If that scope is
        // null, neither manager call happens, but the lines below still run.
        CopilotPluginService.getCoroutineScope(project)?.launch {
            if (confirmed) {
                ToolConfirmationManager.getInstance().accept(identifier, project)
            } else {
                ToolConfirmationManager.getInstance().dismiss(identifier, project)
            }
        }
        // The panel hides immediately and does not wait for accept or dismiss to finish.
        isVisible = false

        // Notify the caller that the confirmation was submitted
        onConfirmationSubmit?.invoke()
    }

    /**
     * Toggle expansion/collapse of the details panel.
     */
    private fun toggleExpansion() {
        // Tell the sticky scrolling manager this layout change comes from the user
        StickyScrollingManager.notifyUserAction(this)

        // Flips the shared flag, then brings the details visibility and the chevron into line with
        // it.
        isExpanded = !isExpanded
        detailsPanel?.isVisible = isExpanded
        toggleIcon?.icon = if (isExpanded) CopilotIcons.ChevronDown else CopilotIcons.ChevronRight
        // This panel needs revalidate so its preferred height is recomputed after the details
        // appear or disappear.
        revalidate()
        repaint()

        // Also revalidate parent panels for proper resizing
        var parentComponent: Container? = this.parent
        // Walks every ancestor up to the root. Otherwise enclosing containers could keep the old
        // height and clip or leave a gap around this panel.
        while (parentComponent != null) {
            parentComponent.revalidate()
            parentComponent.repaint()
            parentComponent = parentComponent.parent
        }
    }
}
