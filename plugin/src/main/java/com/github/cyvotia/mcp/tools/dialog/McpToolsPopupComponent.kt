/*
 * Builds a searchable Swing panel that lists MCP servers, each followed by its indented tools,
 * with one checkbox per row to turn tools on or off. The constructor and every search edit call
 * refreshContent. It empties contentPanel and the checkbox maps, then rebuilds the rows from
 * mcpToolsService.mcpTools, so the maps only ever hold rows from the latest rebuild. A checkbox
 * click reports through the constructor callbacks and then syncs the other level: a server click
 * sets its tools' boxes, and a tool click recomputes its server's box. The arrow-key adapter and
 * the Tab traversal policy share one ordered list of the search editor, the server boxes and the
 * tool boxes.
 */
package com.github.cyvotia.mcp.tools.dialog

import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.McpTool
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.JBColor
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent

/**
 * MCP Tools popup component with search and hierarchical server/tool management.
 */
class McpToolsPopupComponent(
    private val mcpToolsService: MCPToolsService,
    private val onToolStatusChange: (String, String, Boolean) -> Unit,
    private val onServerStatusChange: (String, Boolean) -> Unit,
    private val onAddMoreToolsClick: () -> Unit
) : JPanel(BorderLayout()) {

    companion object {
        private const val MCP_DOCS_URL = "https://docs.github.com/en/copilot/customizing-copilot/extending-copilot-chat-with-mcp?tool=jetbrains"
        /**
         * Longest server error shown in full; longer errors are cut to this many characters plus
         * an ellipsis.
         */
        private const val ERROR_MESSAGE_MAX_LENGTH = 50

        // UI dimensions with JBUI scaling
        private val TOOL_ITEM_HEIGHT = JBUI.scale(28)           // Tool rows
        private val SERVER_ITEM_HEIGHT = JBUI.scale(28)         // Server rows
        private val INDENTATION = JBUI.scale(24)                // Indentation for nested tool rows
        private val POPUP_WIDTH = JBUI.scale(400)               // Popup width
        private val POPUP_MAX_HEIGHT = JBUI.scale(500)          // Popup max height
        private val SEARCH_FIELD_HEIGHT = JBUI.scale(32)        // Search field height
        /**
         * Subtracted from POPUP_WIDTH so the search field and scroll pane sit narrower than the
         * popup itself.
         */
        private val CONTENT_PADDING = JBUI.scale(32)            // Padding
    }

    /**
     * Keyed by (server name, tool name). mutableMapOf keeps insertion order, and that order
     * becomes the keyboard navigation order of tool rows.
     */
    private val toolCheckboxes = mutableMapOf<Pair<String, String>, JBCheckBox>()
    /**
     * Keyed by server name, so two servers with the same name would share one entry and the later
     * row wins.
     */
    private val serverCheckboxes = mutableMapOf<String, JBCheckBox>()
    /**
     * Filled with each visible tool row during showToolList and emptied on every refresh.
     */
    private val allToolPanels = mutableMapOf<Pair<String, String>, JPanel>()
    /**
     * Public so callers can reach the field; its text drives currentFilter.
     */
    val searchField = SearchTextField()
    private val contentPanel = JPanel()

    /**
     * Lowercased, trimmed search text; the empty string means every server and tool is shown.
     */
    private var currentFilter = ""

    // Shared navigation key adapter used across all components
    private val navigationKeyAdapter = createNavigationKeyAdapter()

    /**
     * Order matters: initComponents must add the header before refreshContent, because
     * updateSearchFieldVisibility reaches the search panel as child 0 of child 0.
     */
    init {
        background = UIUtil.getPanelBackground()
        border = JBUI.Borders.empty(0, 0)
        preferredSize = Dimension(POPUP_WIDTH, POPUP_MAX_HEIGHT)

        initComponents()
        setupSearch()
        setupFocusCycling()
        refreshContent()
    }

    /**
     * Creates the shared key adapter for arrow-key navigation and Enter/Space selection on checkboxes.
     */
    private fun createNavigationKeyAdapter() = object : KeyAdapter() {
        // Attached to every server and tool checkbox, so these keys behave the same wherever focus
        // sits in the list.
        override fun keyPressed(e: KeyEvent) {
            when (e.keyCode) {
                KeyEvent.VK_UP -> navigateUp(e)
                KeyEvent.VK_DOWN -> navigateDown(e)
                KeyEvent.VK_ENTER, KeyEvent.VK_SPACE -> handleSelection(e)
            }
        }

        private fun navigateUp(e: KeyEvent) {
            // Intercept all up-arrow events at the shared listener level
            val components = allFocusableComponents()
            // If the focus owner is not in the list, the index is -1 and focus stays put. The
            // event is still consumed below.
            val currentIndex = components.indexOf(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner)
            if (currentIndex > 0) {
                components[currentIndex - 1].requestFocusInWindow()
            }

            // Prevent all other components from handling up-arrow
            e.consume()
        }

        private fun navigateDown(e: KeyEvent) {
            // Continue intercepting down-arrow at the shared listener level
            val components = allFocusableComponents()
            // An index of -1 also passes this check, so Down from an unlisted focus owner moves to
            // components[0], the search editor.
            val currentIndex = components.indexOf(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner)
            if (currentIndex < components.size - 1) {
                components[currentIndex + 1].requestFocusInWindow()
            }

            // Prevent all other components from handling down-arrow
            e.consume()
        }

        private fun handleSelection(e: KeyEvent) {
            // Handle Enter/Space on checkbox components
            val component = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
            // doClick fires the checkbox's action listener, so Enter or Space runs the same
            // callback and sync path as a mouse click.
            if (component is JBCheckBox) {
                component.doClick()
                e.consume()
            }
        }
    }

    private fun initComponents() {
        // Create header panel with search field
        add(createHeaderPanel(), BorderLayout.NORTH)

        // Create scrollable content area
        add(createScrollableContentArea(), BorderLayout.CENTER)
    }

    private fun createHeaderPanel(): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()

            // The header holds only this search panel, which is why updateSearchFieldVisibility
            // can fetch it by index 0.
            add(createSearchPanel(), BorderLayout.SOUTH)
        }
    }

    private fun createSearchPanel(): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()

            // Configure the SearchTextField
            searchField.textEditor.emptyText.text = "Search"
            searchField.preferredSize = Dimension(POPUP_WIDTH - CONTENT_PADDING, SEARCH_FIELD_HEIGHT)
            searchField.border = JBUI.Borders.empty()

            add(searchField, BorderLayout.CENTER)
        }
    }

    private fun createScrollableContentArea(): JBScrollPane {
        // Configure content panel
        contentPanel.layout = BoxLayout(contentPanel, BoxLayout.Y_AXIS)
        contentPanel.background = UIUtil.getPanelBackground()
        contentPanel.border = JBUI.Borders.emptyTop(4)

        return JBScrollPane(contentPanel).apply {
            border = JBUI.Borders.empty()
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            // A fixed scroll step of 16 pixels per wheel notch or arrow press.
            verticalScrollBar.unitIncrement = 16
            background = UIUtil.getPanelBackground()
            // Leaves 120 pixels of POPUP_MAX_HEIGHT for the header and margins.
            preferredSize = Dimension(POPUP_WIDTH - CONTENT_PADDING, POPUP_MAX_HEIGHT - 120)
        }
    }

    private fun setupSearch() {
        searchField.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                // Lowercasing here and on each compared name makes matching case-insensitive.
                // Trimming means a query of only spaces shows everything.
                currentFilter = searchField.text.lowercase().trim()
                // The rebuild is queued to run after the document event finishes instead of inside
                // the listener.
                SwingUtilities.invokeLater {
                    preserveSearchFieldFocus {
                        refreshContent()
                    }
                }
            }
        })

        // Handle navigation keys when search field is focused
        searchField.textEditor.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    // Up is swallowed because nothing sits above the search field in the
                    // navigation list.
                    KeyEvent.VK_UP -> e.consume() // Prevent caret movement in search field
                    // Down jumps into the list; when no checkbox exists, the key is left to the
                    // text editor.
                    KeyEvent.VK_DOWN -> navigateToFirstTool(e)
                }
            }
        })
    }

    /**
     * Preserves search field focus and caret position during content refresh.
     */
    private fun preserveSearchFieldFocus(action: () -> Unit) {
        // Focus and caret are read before the rebuild and restored afterwards only if the editor
        // had focus, so typing continues at the same spot.
        val wasFocused = searchField.textEditor.hasFocus()
        val caretPosition = searchField.textEditor.caretPosition

        action()

        if (wasFocused) {
            searchField.textEditor.requestFocusInWindow()
            searchField.textEditor.caretPosition = caretPosition
        }
    }

    /**
     * Navigates to the first focusable item (skipping the search field).
     */
    private fun navigateToFirstTool(e: KeyEvent) {
        val components = allFocusableComponents()
        // Index 0 is always the search editor, so index 1 is the first server checkbox when at
        // least one server row exists.
        if (components.size > 1) {
            components[1].requestFocusInWindow()
            e.consume()
        }
    }

    private fun refreshContent() {
        // Old rows and map entries are dropped together. A stale map entry would let navigation or
        // syncing reach a checkbox that is no longer shown.
        contentPanel.removeAll()
        clearComponentMaps()

        // Checkbox states are rebuilt from the service data each time, not copied from the
        // previous rows.
        val servers = mcpToolsService.mcpTools.value

        // A server with an empty tool list does not count. If every server is empty, the empty
        // state is shown and the search is hidden.
        val hasAnyToolsInSystem = servers.any { it.tools.isNotEmpty() }
        updateSearchFieldVisibility(hasAnyToolsInSystem)

        if (!hasAnyToolsInSystem) {
            showEmptyState()
        } else {
            showToolList(servers)
        }

        contentPanel.revalidate()
        contentPanel.repaint()
    }

    /**
     * Clears all component maps before refreshing content.
     */
    private fun clearComponentMaps() {
        toolCheckboxes.clear()
        serverCheckboxes.clear()
        allToolPanels.clear()
    }

    /**
     * Shows or hides the search field based on whether tools exist in the system.
     */
    private fun updateSearchFieldVisibility(hasAnyToolsInSystem: Boolean) {
        // Depends on the layout built in initComponents: child 0 of this panel is the header, and
        // child 0 of the header is the search panel.
        val headerPanel = this.getComponent(0) as JPanel
        val searchPanel = headerPanel.getComponent(0) as JPanel
        searchPanel.isVisible = hasAnyToolsInSystem
    }

    /**
     * Shows the empty state panel when no tools are configured.
     */
    private fun showEmptyState() {
        val emptyStatePanel = createEmptyStatePanel()
        // Glue above and below centres the empty-state panel vertically in the BoxLayout column.
        contentPanel.add(Box.createVerticalGlue())
        contentPanel.add(emptyStatePanel)
        contentPanel.add(Box.createVerticalGlue())
    }

    /**
     * Creates and configures the empty state panel with all UI components.
     */
    private fun createEmptyStatePanel(): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            border = JBUI.Borders.empty(40, 40)
            // An unbounded maximum size lets BoxLayout stretch the panel over the whole content
            // area.
            maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)

            val centerPanel = JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                background = UIUtil.getPanelBackground()

                add(Box.createVerticalGlue())
                add(createEmptyStateTitleLabel())
                add(Box.createVerticalStrut(8))
                add(createEmptyStateDescriptionLabel())
                add(Box.createVerticalStrut(4))
                add(createEmptyStateLinkLabel())
                add(Box.createVerticalGlue())
            }

            add(centerPanel, BorderLayout.CENTER)
        }
    }

    /**
     * Creates the "Add MCP Tools" title label with click handler.
     */
    private fun createEmptyStateTitleLabel(): JBLabel {
        return JBLabel("Add MCP Tools", AllIcons.General.Add, SwingConstants.LEFT).apply {
            // Two points larger than the label's default font, to mark it as the title.
            font = font.deriveFont(font.size + 2f)
            foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
            alignmentX = Component.CENTER_ALIGNMENT
            horizontalAlignment = SwingConstants.CENTER
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            iconTextGap = 4

            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // The popup does not act on this click itself; it hands it to the owner's
                    // callback.
                    onAddMoreToolsClick()
                }
            })
        }
    }

    /**
     * Creates the description label for empty state.
     */
    private fun createEmptyStateDescriptionLabel(): JBLabel {
        return JBLabel("Enhance your tools with MCP integration.").apply {
            alignmentX = Component.CENTER_ALIGNMENT
            foreground = UIUtil.getInactiveTextColor()
            horizontalAlignment = SwingConstants.CENTER
        }
    }

    /**
     * Creates the HTML link label with documentation info.
     */
    private fun createEmptyStateLinkLabel(): JBLabel {
        return JBLabel(
            "<html><div style='text-align: center;'>" +
                "<a href='#'>Get more info</a> on how MCP extends tool capabilities." +
                "</div></html>"
        ).apply {
            alignmentX = Component.CENTER_ALIGNMENT
            horizontalAlignment = SwingConstants.CENTER
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Opens the fixed documentation address in the system browser.
                    BrowserUtil.browse(McpToolsPopupComponent.MCP_DOCS_URL)
                }
            })
        }
    }

    private fun showToolList(servers: List<McpServerWithTools>) {
        var firstFocusableComponent: Any? = null
        var hasAnyVisibleContent = false

        // Example: with filter "read", server "fs" holding tools "read_file" and "write_file"
        // shows its server row and only read_file. With filter "fs", the server name matches, so
        // both tools are shown.
        servers.forEach { server ->
            // Check if server or any of its tools match the filter
            val serverMatches = serverMatchesFilter(server)

            if (serverMatches) {
                // Create server panel
                contentPanel.add(createModernServerPanel(server))
                hasAnyVisibleContent = true

                // Track first focusable component
                if (firstFocusableComponent == null) {
                    firstFocusableComponent = serverCheckboxes[server.name]
                }

                // Create tool panels
                server.tools.forEach { tool ->
                    if (toolMatchesFilter(server, tool)) {
                        // The panel just added is the last child of contentPanel, which is how the
                        // line below records it in allToolPanels.
                        contentPanel.add(
                            createModernToolPanel(
                                server.name,
                                tool.name,
                                tool.description,
                                tool.isEnabled
                            )
                        )

                        // Store reference to the tool panel
                        allToolPanels[Pair(server.name, tool.name)] = contentPanel.getComponent(contentPanel.componentCount - 1) as JPanel
                    }
                }

                // Add spacing between servers
                contentPanel.add(Box.createVerticalStrut(JBUI.scale(2)))
            }
        }

        // Handle no results
        if (!hasAnyVisibleContent && currentFilter.isNotEmpty()) {
            // With an empty filter every server matches, so this message only appears for a
            // non-empty query that matched nothing.
            showNoSearchResults()
        }
    }

    /**
     * Checks if a server matches the current filter.
     */
    private fun serverMatchesFilter(server: McpServerWithTools): Boolean {
        // Any server passes when there is no query, so a server whose tool list is empty still
        // gets a row.
        if (currentFilter.isEmpty()) return true

        // A server also matches through any of its tools, so that tool's row can appear under its
        // server heading.
        return server.name.lowercase().contains(currentFilter) ||
            server.tools.any { tool ->
                tool.name.lowercase().contains(currentFilter) ||
                    tool.description.lowercase().contains(currentFilter)
            }
    }

    /**
     * Checks if a tool matches the current filter.
     */
    private fun toolMatchesFilter(server: McpServerWithTools, tool: McpTool): Boolean {
        if (currentFilter.isEmpty()) return true

        // A server-name match shows all of that server's tools, not only the ones whose own text
        // matches.
        return tool.name.lowercase().contains(currentFilter) ||
            tool.description.lowercase().contains(currentFilter) ||
            server.name.lowercase().contains(currentFilter)
    }

    /**
     * Shows a "no search results" message.
     */
    private fun showNoSearchResults() {
        val noResultsPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = UIUtil.getPanelBackground()
            border = JBUI.Borders.empty(40, 20)

            val messageLabel = JBLabel("No tools match your search").apply {
                alignmentX = Component.CENTER_ALIGNMENT
                foreground = UIUtil.getInactiveTextColor()
                horizontalAlignment = SwingConstants.CENTER
            }

            add(messageLabel)
        }

        contentPanel.add(noResultsPanel)
    }

    private fun createModernServerPanel(server: McpServerWithTools): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            // The height is fixed while the preferred width stays as computed. The unbounded
            // maximum width lets the row fill the column without growing taller.
            preferredSize = Dimension(preferredSize.width, SERVER_ITEM_HEIGHT)
            maximumSize = Dimension(Int.MAX_VALUE, SERVER_ITEM_HEIGHT)
            border = JBUI.Borders.empty(0, 0)

            // Create the left panel with checkbox, name, and error
            val leftPanel = createServerLeftPanel(server)
            add(leftPanel, BorderLayout.WEST)

            // Make entire panel clickable (except when there's an error)
            if (server.error.isNullOrEmpty()) {
                // Servers with an error get no row-click or hover handling; their checkbox is
                // disabled anyway.
                makeServerPanelClickable(this, server)
            }
        }
    }

    /**
     * Creates the left panel containing server checkbox, name, and error display.
     */
    private fun createServerLeftPanel(server: McpServerWithTools) = JPanel(FlowLayout(FlowLayout.LEFT, 0, 2)).apply {
        background = null

        val hasError = !server.error.isNullOrEmpty()
        // all() on an empty tool list is true, so a server without tools starts checked.
        val isEnabled = server.tools.all { it.isEnabled }

        // Add checkbox
        val checkBox = createServerCheckBox(server, hasError, isEnabled)
        add(checkBox)
        add(Box.createHorizontalStrut(8)) // Loose gap

        // Add server name
        val nameLabel = createServerLabel(server, hasError)
        add(nameLabel)

        // Add error display if there's an error
        if (hasError) {
            addErrorDisplay(this, server.error!!)
        }
    }

    /**
     * Creates the server checkbox with proper state and listeners.
     */
    private fun createServerCheckBox(server: McpServerWithTools, hasError: Boolean, isEnabled: Boolean) = createModernCheckBox("", if (hasError) false else isEnabled).apply {
        // An errored server always starts unchecked and cannot be toggled.
        this.isEnabled = !hasError
        addKeyListener(navigationKeyAdapter)

        // Add the action listener for status changes
        addActionListener {
            // isSelected already holds the new state when the action listener runs.
            val checked = isSelected
            onServerStatusChange(server.name, checked)
            // The callback runs before the UI sync, so the owner learns of the server change
            // before the tool boxes move.
            updateToolCheckboxesForServer(server.name, checked)
        }

        // Registered during creation, so the server box is in the map before any of its tool rows
        // are built.
        serverCheckboxes[server.name] = this
    }

    /**
     * Creates the server name label with error styling.
     */
    private fun createServerLabel(server: McpServerWithTools, hasError: Boolean) = JBLabel(server.name).apply {
        foreground = if (hasError) {
            UIUtil.getInactiveTextColor()
        } else {
            UIUtil.getLabelForeground()
        }
    }

    /**
     * Adds error display and log link to the panel.
     */
    private fun addErrorDisplay(leftPanel: JPanel, error: String) {
        leftPanel.add(Box.createHorizontalStrut(8))

        // Example: a 60-character error becomes its first 50 characters plus "...", 53 characters
        // in all.
        val errorDisplayText = if (error.length > ERROR_MESSAGE_MAX_LENGTH) {
            "${error.substring(0, ERROR_MESSAGE_MAX_LENGTH)}..."
        } else {
            error
        }

        val errorLabel = JBLabel(errorDisplayText).apply {
            foreground = JBColor.RED
            font = font.deriveFont(font.size - 1f)
        }
        leftPanel.add(errorLabel)
        leftPanel.add(Box.createHorizontalStrut(4))
        leftPanel.add(createLogLink())
    }

    /**
     * Creates the log link label with click handler.
     */
    private fun createLogLink() = JBLabel("Log").apply {
        foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
        font = font.deriveFont(font.size - 1f)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = "View MCP runtime logs"

        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                openMcpLogToolWindow()
            }
        })
    }

    /**
     * Opens the MCP Log tool window and closes the popup.
     */
    private fun openMcpLogToolWindow() {
        try {
            // Get an open project
            val openProjects = ProjectManager.getInstance().openProjects
            // The project whose frame owns the popup is used, or the first open project if none
            // does. With no open project, nothing happens and the popup stays open.
            val project = openProjects.firstOrNull { isHostedBy(it) } ?: openProjects.firstOrNull()

            if (project != null) {
                // Open the MCP Log tool window
                val toolWindowManager = ToolWindowManager.getInstance(project)
                // Looked up by a fixed id. If no tool window has that id, nothing is shown, but
                // the popup still closes.
                val toolWindow = toolWindowManager.getToolWindow("GitHub Copilot MCP Log")

                if (toolWindow != null) {
                    toolWindow.show()
                }

                // Close the popup after opening the log
                val window = SwingUtilities.getWindowAncestor(this)
                // The popup is only closed when its top window is a JDialog; any other ancestor is
                // left open.
                if (window is JDialog) {
                    window.dispose()
                }
            }
        } catch (_: Exception) {
            // Silently handle any errors opening the log
        }
    }

    private fun isHostedBy(project: Project): Boolean {
        val frame = WindowManager.getInstance().getFrame(project) ?: return false
        var window: Window? = SwingUtilities.getWindowAncestor(this)
        while (window != null) {
            if (window == frame) return true
            window = window.owner
        }
        return false
    }

    /**
     * Makes the entire server panel clickable to toggle the checkbox state.
     */
    private fun makeServerPanelClickable(panel: JPanel, server: McpServerWithTools) {
        panel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        panel.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Goes through doClick so a row click runs the same listener as clicking the box
                // itself.
                serverCheckboxes[server.name]?.doClick()
            }

            override fun mouseEntered(e: MouseEvent) {
                panel.background = UIUtil.getListSelectionBackground(false)
            }

            override fun mouseExited(e: MouseEvent) {
                panel.background = UIUtil.getPanelBackground()
            }
        })
    }

    private fun updateToolCheckboxesForServer(serverName: String, checked: Boolean) {
        // setSelected here fires no ActionEvent, so onToolStatusChange is not called per tool;
        // only the single server callback reports the change. Only tool boxes from the current,
        // possibly filtered, rebuild are touched.
        toolCheckboxes.entries
            .filter { it.key.first == serverName }
            .forEach { (_, checkbox) ->
                checkbox.isSelected = checked
            }
    }

    private fun createModernToolPanel(serverName: String, toolName: String, toolDescription: String, isEnabled: Boolean): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            preferredSize = Dimension(preferredSize.width, TOOL_ITEM_HEIGHT)
            maximumSize = Dimension(Int.MAX_VALUE, TOOL_ITEM_HEIGHT)
            // The left inset of INDENTATION nests tool rows under their server row.
            border = JBUI.Borders.empty(2, INDENTATION, 2, 0)

            // Create left panel with checkbox and tool info
            val leftPanel = createToolLeftPanel(serverName, toolName, toolDescription, isEnabled)
            add(leftPanel, BorderLayout.WEST)

            // Tool rows are always clickable, including under a server whose error disables its
            // own box.
            makeToolPanelClickable(this, serverName, toolName)
        }
    }

    /**
     * Creates the left panel containing tool checkbox and tool name label.
     */
    private fun createToolLeftPanel(serverName: String, toolName: String, toolDescription: String, isEnabled: Boolean) = JPanel(FlowLayout(FlowLayout.LEFT, 0, 1)).apply {
        background = null

        // Add checkbox
        val checkBox = createToolCheckBox(serverName, toolName, isEnabled)
        add(checkBox)
        add(Box.createHorizontalStrut(8)) // Loose gap

        // Add tool name label
        val nameLabel = JBLabel(toolName).apply {
            foreground = UIUtil.getLabelForeground()
        }
        add(nameLabel)

        // Add tool description if not blank
        if (toolDescription.isNotBlank()) {
            val descLabel = JBLabel(toolDescription).apply {
                foreground = UIUtil.getInactiveTextColor()
                font = font.deriveFont(font.size - 1f)
            }
            add(Box.createHorizontalStrut(8)) // Loose gap
            add(descLabel)
        }
    }

    /**
     * Creates the tool checkbox with proper state and listeners.
     */
    private fun createToolCheckBox(serverName: String, toolName: String, isEnabled: Boolean) = createModernCheckBox("", isEnabled).apply {
        addKeyListener(navigationKeyAdapter)

        // Add the action listener for status changes
        addActionListener {
            // Tool changes are reported individually, and only then is the server box recomputed.
            onToolStatusChange(serverName, toolName, isSelected)
            // The server box is updated with a setter, so this does not echo back as a server
            // callback.
            updateServerCheckbox(serverName)
        }

        // Registered during creation, so the row-click handler and server sync can find this box
        // by its key.
        toolCheckboxes[Pair(serverName, toolName)] = this
    }

    /**
     * Makes the entire tool panel clickable to toggle the checkbox state.
     */
    private fun makeToolPanelClickable(panel: JPanel, serverName: String, toolName: String) {
        panel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        panel.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                toolCheckboxes[Pair(serverName, toolName)]?.doClick()
            }

            override fun mouseEntered(e: MouseEvent) {
                panel.background = UIUtil.getListSelectionBackground(false)
            }

            override fun mouseExited(e: MouseEvent) {
                panel.background = UIUtil.getPanelBackground()
            }
        })
    }

    private fun createModernCheckBox(text: String, selected: Boolean): JBCheckBox {
        return JBCheckBox(text, selected).apply {
            // No border, transparent background
            border = JBUI.Borders.empty()
            // A transparent box lets the row's hover colour show behind it.
            isOpaque = false
            isFocusPainted = true
        }
    }

    private fun updateServerCheckbox(serverName: String) {
        // Only boxes built in this refresh count. Example: with a filter showing two of a server's
        // five tools, checking both checks the server box even if the hidden three are off.
        val serverTools = toolCheckboxes.filter { it.key.first == serverName }
        val allToolsEnabled = serverTools.values.all { it.isSelected }
        serverCheckboxes[serverName]?.isSelected = allToolsEnabled
    }

    /**
     * Returns all focusable components in the order they should be navigated.
     */
    private fun allFocusableComponents(): List<java.awt.Component> {
        // Order: search editor, every server box, then every tool box, each in map insertion
        // order. Down from the last server box lands on the first tool box of the first server,
        // not the tools under that server.
        val components = mutableListOf<java.awt.Component>()
        components.add(searchField.textEditor as java.awt.Component)
        components.addAll(serverCheckboxes.values)
        components.addAll(toolCheckboxes.values)
        return components
    }

    /**
     * Sets up focus cycling for the popup to enable keyboard navigation.
     */
    private fun setupFocusCycling() {
        // Making the panel a focus cycle root makes Tab and Shift+Tab ask the policy below instead
        // of leaving the panel.
        isFocusCycleRoot = true
        focusTraversalPolicy = createCustomFocusTraversalPolicy()
    }

    /**
     * Creates a custom focus traversal policy for keyboard navigation.
     */
    private fun createCustomFocusTraversalPolicy() = object : LayoutFocusTraversalPolicy() {
        override fun getComponentAfter(container: Container?, component: java.awt.Component?): java.awt.Component? {
            val components = allFocusableComponents()
            val currentIndex = components.indexOf(component)
            // Wraps around: Tab from the last box returns to index 0, the search editor. A
            // component outside the list (index -1) also goes there.
            return if (currentIndex >= 0 && currentIndex < components.size - 1) {
                components[currentIndex + 1]
            } else {
                components.firstOrNull() ?: super.getComponentAfter(container, component)
            }
        }

        override fun getComponentBefore(container: Container?, component: java.awt.Component?): java.awt.Component? {
            val components = allFocusableComponents()
            val currentIndex = components.indexOf(component)
            // Shift+Tab from the search editor, or from a component outside the list, goes to the
            // last tool box, or to the last server box when no tools are shown.
            return if (currentIndex > 0) {
                components[currentIndex - 1]
            } else {
                components.lastOrNull() ?: super.getComponentBefore(container, component)
            }
        }
    }

    /**
     * Returns this component as the popup panel and requests focus for the search field.
     */
    fun createPopupPanel(): JPanel {
        // Request focus for keyboard navigation
        SwingUtilities.invokeLater { searchField.requestFocusInWindow() }

        // The focus request is queued so it runs after the caller has placed and shown the panel;
        // the returned panel is this same instance.
        return this
    }
}
