/*
 * Builds a modal dialog around the MCP tools popup component, with a footer holding a help icon,
 * an add-more-tools link and the Apply and Cancel buttons. The init block calls init(), which
 * makes DialogWrapper call the overridden createCenterPanel and createSouthPanel. The center panel
 * creates the tools component, which later supplies the initial focus target and the exposed
 * search field. The tool and server callbacks go to that component unchanged. The add-tools link
 * closes the dialog before it invokes its own callback.
 */
package com.github.cyvotia.mcp.tools.dialog

import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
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
 * Dialog for configuring MCP tools and servers.
 * Provides a dialog popup with Apply and Cancel buttons for tool configuration.
 */
class MCPToolsDialog(
    project: Project?,
    private val onToolStatusChange: (serverName: String, toolName: String, isEnabled: Boolean) -> Unit,
    private val onServerStatusChange: (serverName: String, isEnabled: Boolean) -> Unit,
    private val onAddMoreToolsClick: () -> Unit
) : DialogWrapper(project) {

    /**
     * Fetched once per dialog and handed to the tools component in createCenterPanel.
     */
    private val mcpToolsService: MCPToolsService = MCPToolsService.getInstance()
    /**
     * Assigned in createCenterPanel during init(); getPreferredFocusedComponent and getSearchField
     * throw UninitializedPropertyAccessException if they run before that.
     */
    private lateinit var mcpToolsComponent: McpToolsPopupComponent

    companion object {
        private const val MCP_DOCS_URL = "https://docs.github.com/en/copilot/customizing-copilot/extending-copilot-chat-with-mcp?tool=jetbrains"
        /**
         * Sizes are scaled with JBUI.scale, so the 600 by 400 minimum becomes 1200 by 800 physical
         * pixels at a 2x scale factor.
         */
        private val DIALOG_MIN_SIZE = Dimension(
            JBUI.scale(600),
            JBUI.scale(400)
        )
        private val DIALOG_PREFERRED_SIZE = Dimension(
            JBUI.scale(700),
            JBUI.scale(500)
        )
        private val HELP_ICON_SIZE = Dimension(JBUI.scale(20), JBUI.scale(20))
    }

    /**
     * Runs after the property initializers above, so the service exists when init() builds the
     * panels; title and button texts are set before init() creates the buttons.
     */
    init {
        title = "MCP Tools Configuration"
        isModal = true
        setOKButtonText("Apply")
        setCancelButtonText("Cancel")
        init()
    }

    override fun createCenterPanel(): JComponent {
        mcpToolsComponent = McpToolsPopupComponent(
            mcpToolsService,
            onToolStatusChange,
            onServerStatusChange,
            onAddMoreToolsClick
        ).apply {
            preferredSize = DIALOG_PREFERRED_SIZE
            minimumSize = DIALOG_MIN_SIZE
        }
        return mcpToolsComponent
    }

    /**
     * Replaces the default footer: the standard button row goes east and the help and add-tools
     * section goes west.
     */
    override fun createSouthPanel(): JComponent {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            // One-pixel line on the top edge only, separating the footer from the tools content.
            border = BorderFactory.createMatteBorder(1, 0, 0, 0, JBColor.border())

            // Left panel: help icon and add more tools link
            add(createLeftSection(), BorderLayout.WEST)

            add(createRightSection(), BorderLayout.EAST)
        }
    }

    private fun createLeftSection(): JPanel {
        return JPanel(GridBagLayout()).apply {
            // A null background makes Swing paint this panel with its parent's background.
            background = null
            // Inner panel with left alignment
            val leftContent = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                background = null
                add(createHelpIcon())
                add(Box.createHorizontalStrut(12))
                add(createAddMoreToolsButton())
            }
            // The only cell gets all spare height through weighty 1.0, so the CENTER anchor
            // centres the icon and link vertically within the footer.
            val constraints = GridBagConstraints().apply {
                gridx = 0
                gridy = 0
                weighty = 1.0
                anchor = GridBagConstraints.CENTER
                fill = GridBagConstraints.HORIZONTAL
            }
            add(leftContent, constraints)
        }
    }

    private fun createHelpIcon(): JLabel {
        return JLabel(AllIcons.General.ContextHelp).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = createHelpTooltip()
            preferredSize = HELP_ICON_SIZE
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Opens the MCP documentation page in the system browser.
                    BrowserUtil.browse(MCP_DOCS_URL)
                }
            })
        }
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
                    // Closes the dialog as if Apply were pressed, then runs the callback.
                    close(OK_EXIT_CODE)
                    onAddMoreToolsClick()
                }

                override fun mouseEntered(e: MouseEvent) {
                    // Swaps to the theme's hover link colour; mouseExited restores the enabled
                    // colour.
                    foreground = JBUI.CurrentTheme.Link.Foreground.HOVERED
                }

                override fun mouseExited(e: MouseEvent) {
                    foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
                }
            })
        }
    }

    /**
     * Reuses DialogWrapper's default button row, built from createActions, with an 8-pixel scaled
     * top inset to align it with the left section.
     */
    private fun createRightSection() = super.createSouthPanel()!!.apply {
        border = JBUI.Borders.empty(8, 0, 0, 0)
    }

    override fun getPreferredFocusedComponent(): JComponent {
        // Puts keyboard focus in the search box's text editor when the dialog opens.
        return mcpToolsComponent.searchField.textEditor
    }

    override fun createActions(): Array<Action> {
        // Limits the button row to Apply and Cancel, in that order.
        return arrayOf(okAction, cancelAction)
    }

    /**
     * Exposes the search field.
     */
    fun getSearchField(): SearchTextField = mcpToolsComponent.searchField
}
