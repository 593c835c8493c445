/*
 * Shows a modal dialog for configuring tools, with a ToolsPopupComponent in the center that
 * receives the MCP tools service, the chat mode and all three callbacks. The bottom bar has a help
 * icon and an add-more-tools link on the left and the standard Apply and Cancel buttons on the
 * right. The center component is created while init() builds the panels, so focusing, disposing
 * and the search-field accessor all depend on that step having run.
 */
package com.github.cyvotia.chat.conversation.agent.tool.dialog

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.JBColor
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Dialog version of ToolsPopupComponent with bottom action bar
 */
class ToolsDialog(
    private val project: Project,
    private val currentChatMode: ChatMode? = null,
    private val onToolStatusChange: (String, String, Boolean, String) -> Unit,
    private val onServerStatusChange: (String, Boolean) -> Unit,
    private val onAddMoreToolsClick: () -> Unit
) : DialogWrapper(project) {
    private val mcpToolsService = MCPToolsService.getInstance()
    /**
     * Assigned only in createCenterPanel, which runs inside init(); reading it before then throws.
     */
    private lateinit var toolsComponent: ToolsPopupComponent

    init {
        title = "Configure Tools"
        isModal = true
        setOKButtonText("Apply")
        setCancelButtonText("Cancel")
        // Builds the dialog through createCenterPanel and createSouthPanel, so toolsComponent
        // exists only after this call.
        init()
    }

    override fun createCenterPanel(): JComponent {
        toolsComponent = ToolsPopupComponent(
            mcpToolsService,
            currentChatMode,
            onToolStatusChange, onServerStatusChange, onAddMoreToolsClick,
        )
        // Set on the component, so the dialog asks for 700x500 scaled pixels and a minimum of
        // 600x400.
        toolsComponent.preferredSize = DIALOG_PREFERRED_SIZE
        toolsComponent.minimumSize = DIALOG_MIN_SIZE

        return toolsComponent
    }

    /**
     * Replaces the default button row with a custom bar, set apart from the content by a one-pixel
     * top border.
     */
    override fun createSouthPanel(): JComponent {
        val panel = JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            border = BorderFactory.createMatteBorder(1, 0, 0, 0, JBColor.border())
        }

        panel.add(createLeftSection(), BorderLayout.WEST)
        panel.add(createRightSection(), BorderLayout.EAST)

        return panel
    }

    /**
     * A GridBag cell with weighty 1.0 and a CENTER anchor centers the left controls vertically
     * against the taller button row.
     */
    private fun createLeftSection(): JPanel {
        val panel = JPanel(GridBagLayout()).apply {
            background = null
        }

        val leftSection = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            background = null
        }

        leftSection.add(createHelpIcon())
        leftSection.add(Box.createHorizontalStrut(12))
        val addMoreButton = createAddMoreToolsButton()
        leftSection.add(addMoreButton)
        // The listener is attached inside createAddMoreToolsButton, before this call. If the flag
        // is off, the change from the label's default enabled state fires it and sets the
        // organization tooltip. If the flag is on, nothing changes, so no tooltip is set.
        addMoreButton.isEnabled = FeatureFlagManager.isMcpEnabled()

        val gbc = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weighty = 1.0
            anchor = GridBagConstraints.CENTER
            fill = GridBagConstraints.HORIZONTAL
        }

        panel.add(leftSection, gbc)
        return panel
    }

    private fun createHelpIcon(): JLabel {
        val helpIcon = JLabel(AllIcons.General.ContextHelp).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = createHelpTooltip()
            preferredSize = HELP_ICON_SIZE
        }

        helpIcon.addMouseListener(HelpIconMouseListener())
        return helpIcon
    }

    private fun createHelpTooltip(): String {
        return "<html>MCP helps extend and manage developer tools efficiently.<br/>" +
            "<a href='$MCP_DOCS_URL'>Get more info</a> about MCP and how it helps.</html>"
    }

    private fun createAddMoreToolsButton(): JBLabel {
        return JBLabel("+ Add More Tools...").apply {
            foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // A disabled link does nothing when clicked.
                    if (!e.component.isEnabled) return
                    // The dialog closes with the OK exit code before the callback runs, so the
                    // callback's work happens after this dialog is closed.
                    close(OK_EXIT_CODE)
                    onAddMoreToolsClick()
                }

                override fun mouseEntered(e: MouseEvent) {
                    foreground = JBUI.CurrentTheme.Link.Foreground.HOVERED
                }

                override fun mouseExited(e: MouseEvent) {
                    foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
                }
            })

            // Keeps the tooltip in step with the enabled state: false shows the organization
            // message, and true clears it.
            addPropertyChangeListener("enabled") { evt ->
                if (evt.newValue == false) {
                    toolTipText = "MCP servers are disabled by your organization. Contact your admin to enable them."
                } else {
                    toolTipText = null
                }
            }
        }
    }

    /**
     * Reuses DialogWrapper's standard south panel, which holds the buttons from createActions, and
     * adds 8 pixels of top padding. If the superclass returns null, an empty panel is used
     * instead.
     */
    private fun createRightSection(): JComponent {
        val component = super.createSouthPanel() ?: return JPanel()
        component.border = JBUI.Borders.empty(8, 0, 0, 0)
        return component
    }

    /**
     * Focus goes to the search field's editor when the dialog opens; toolsComponent is already set
     * because init() has run createCenterPanel.
     */
    override fun getPreferredFocusedComponent(): JComponent {
        return toolsComponent.searchField.textEditor
    }

    override fun createActions(): Array<Action> {
        return arrayOf(okAction, cancelAction)
    }

    override fun dispose() {
        // Covers dispose running before createCenterPanel has assigned the component.
        if (::toolsComponent.isInitialized) {
            toolsComponent.dispose()
        }
        super.dispose()
    }

    // Expose methods for external access
    @Suppress("unused")
    fun getSearchField(): SearchTextField = toolsComponent.searchField

    companion object {
        private const val MCP_DOCS_URL =
            "https://docs.github.com/en/copilot/customizing-copilot/extending-copilot-chat-with-mcp?tool=jetbrains"
        /**
         * These sizes are scaled once, when the companion is initialized, using the scale factor
         * in effect at that time.
         */
        private val DIALOG_MIN_SIZE = Dimension(JBUI.scale(600), JBUI.scale(400))
        private val DIALOG_PREFERRED_SIZE = Dimension(JBUI.scale(700), JBUI.scale(500))
        private val HELP_ICON_SIZE = Dimension(JBUI.scale(20), JBUI.scale(20))
    }
}
