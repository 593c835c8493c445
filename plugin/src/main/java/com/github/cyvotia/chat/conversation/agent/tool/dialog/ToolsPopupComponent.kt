/*
 * Shows a searchable list in which the user switches built-in tools and MCP server tools on and
 * off, per server or per tool, with status labels and actions for each server. A search keystroke,
 * an expand or collapse click or an emission of the MCP tools flow queues refreshContent, which
 * discards every row and rebuilds the list from current data. Each rebuild refills the checkbox
 * maps read by keyboard navigation, the Tab focus policy and the syncing between header and tool
 * checkboxes. The filter and the expansion flags live in fields that rebuilds keep. Checkbox
 * changes are not stored here but reported through the constructor callbacks, and flow collection
 * runs from init until dispose.
 */
package com.github.cyvotia.chat.conversation.agent.tool.dialog

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolService
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolStoreService
import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.McpTool
import com.github.cyvotia.mcp.agent.rpc.command.MCPServerAction
import com.github.cyvotia.mcp.service.McpServerActionCommandService
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.mcp.tools.toolWindow.CopilotMCPLogView
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.DocumentAdapter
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
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * A standalone component for the tools popup.
 * Supports search functionality and flat design for servers and tools.
 */
class ToolsPopupComponent(
    private val mcpToolsService: MCPToolsService,
    private val currentChatMode: ChatMode? = null,
    private val onToolStatusChange: (serverName: String, toolName: String, status: Boolean, type: String) -> Unit,
    private val onServerStatusChange: (serverName: String, status: Boolean) -> Unit,
    private val onAddMoreToolsClick: () -> Unit
) : JPanel(BorderLayout()) {
    /**
     * Sizes go through JBUI.scale once, when the companion is initialised, and keep that value. At
     * 200% scaling, for example, TOOL_ITEM_HEIGHT is 56 pixels and POPUP_WIDTH is 800.
     */
    companion object {
        private const val MCP_DOCS_URL =
            "https://docs.github.com/en/copilot/customizing-copilot/extending-copilot-chat-with-mcp?tool=jetbrains"
        /**
         * Same text as the "built-in-tools" literal. That literal is the server half of built-in
         * keys in toolCheckboxes and the server name passed to onToolStatusChange for built-in
         * tools.
         */
        private const val BUILT_IN_TOOLS_CATEGORY = "built-in-tools"

        private val TOOL_ITEM_HEIGHT = JBUI.scale(28)
        private val SERVER_ITEM_HEIGHT = JBUI.scale(28)
        private val INDENTATION = JBUI.scale(36)
        private val POPUP_WIDTH = JBUI.scale(400)
        private val POPUP_MAX_HEIGHT = JBUI.scale(500)
        private val SEARCH_FIELD_HEIGHT = JBUI.scale(32)
        /**
         * Subtracted from POPUP_WIDTH for both the search field and the scroll pane, so at scale 1
         * each asks for 400 − 32 = 368 pixels of width.
         */
        private val CONTENT_PADDING = JBUI.scale(32)
    }

    /**
     * Custom mouse adapter for expand/collapse arrow buttons
     */
    private inner class ExpandCollapseMouseAdapter(
        private val onToggle: () -> Unit
    ) : MouseAdapter() {
        /**
         * Runs the toggle, which only queues a rebuild, then consumes the click so listeners
         * handling the same event afterwards see it as used.
         */
        override fun mouseClicked(e: MouseEvent) {
            onToggle()
            e.consume()
        }
    }

    /**
     * Custom mouse adapter for built-in tool panels
     */
    private inner class BuiltInToolPanelMouseAdapter(
        private val checkBox: JBCheckBox,
        private val panel: JPanel
    ) : MouseAdapter() {
        /**
         * doClick goes through the checkbox's normal click path, so its action listener fires and
         * sends the status callback just as a direct click would. A click landing on the checkbox
         * itself is delivered to the checkbox, not to this row listener.
         */
        override fun mouseClicked(e: MouseEvent) {
            checkBox.doClick()
        }

        /**
         * Highlights the row with the unfocused list selection colour. The checkbox is non-opaque,
         * so the colour also shows behind it.
         */
        override fun mouseEntered(e: MouseEvent) {
            panel.background = UIUtil.getListSelectionBackground(false)
        }

        /**
         * Restores the plain panel colour the row was built with.
         */
        override fun mouseExited(e: MouseEvent) {
            panel.background = UIUtil.getPanelBackground()
        }
    }

    /**
     * Custom mouse adapter for action buttons
     */
    private inner class ActionButtonMouseAdapter(
        private val onClick: () -> Unit,
        private val label: JBLabel
    ) : MouseAdapter() {
        /**
         * The action runs before the event is consumed, so a rebuild or command it triggers is
         * started even if later listeners ignore consumed events.
         */
        override fun mouseClicked(e: MouseEvent) {
            onClick()
            e.consume()
        }

        /**
         * Hover switches to the hovered link colour. mouseExited resets to the inactive colour
         * that createActionButton gives these labels, so the two colours must stay in step.
         */
        override fun mouseEntered(e: MouseEvent) {
            label.foreground = JBUI.CurrentTheme.Link.Foreground.HOVERED
        }

        override fun mouseExited(e: MouseEvent) {
            label.foreground = UIUtil.getInactiveTextColor()
        }
    }

    /**
     * Custom mouse adapter for docs link
     */
    private inner class EmptyStateLinkMouseAdapter : MouseAdapter() {
        /**
         * The label is plain HTML, which JLabel does not make navigable, so this listener on the
         * whole label is what opens the docs page.
         */
        override fun mouseClicked(e: MouseEvent) {
            BrowserUtil.browse(MCP_DOCS_URL)
            // Close the popup dialog when user clicks to leave
            val window = SwingUtilities.getWindowAncestor(this@ToolsPopupComponent)
            // Only a hosting JDialog is closed. If the panel sits in another window type, the
            // browser still opens and the window stays.
            if (window is JDialog) {
                window.dispose()
            }
        }
    }

    /**
     * Supplies the built-in tools whenever the current chat mode is not built-in or is null; see
     * refreshContent.
     */
    private val conversationToolService = ConversationToolService.getInstance()

    // Modern components
    private val toolCheckboxes = mutableMapOf<Pair<String, String>, JBCheckBox>()
    /**
     * toolCheckboxes is keyed by (server name, tool name), with "built-in-tools" as the server
     * part for built-in rows; this map is keyed by server name. Both hold only checkboxes from the
     * latest rebuild, because clearComponentMaps empties them first, so collapsed or filtered-out
     * rows have no entry. Both are insertion-ordered maps, and that order becomes the keyboard
     * navigation order.
     */
    private val serverCheckboxes = mutableMapOf<String, JBCheckBox>()

    // Built-in server checkbox
    private var builtInServerCheckbox: JBCheckBox? = null

    // Track tool panels for focus navigation
    private val allToolPanels = mutableMapOf<Pair<String, String>, JPanel>()

    // Track server expanded/collapsed state
    private val serverExpandedState = mutableMapOf<String, Boolean>()
    /**
     * Expansion flags sit outside the maps that rebuilds clear, so they survive every rebuild. A
     * server missing from serverExpandedState counts as expanded.
     */
    private var builtInToolsExpanded = true

    // Search components
    val searchField = SearchTextField()
    /**
     * Receives every row. refreshContent empties and refills it, while the header and search field
     * above it are built only once.
     */
    private val contentPanel = JPanel()

    // State
    private var currentFilter = ""

    // Scope used to collect MCP tools updates
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Inner class to collect MCP tools flow updates
     */
    private inner class McpToolsCollector : FlowCollector<List<McpServerWithTools>> {
        // The emitted list is ignored, because the rebuild re-reads mcpTools.value when it runs.
        // Several emissions queued before a rebuild therefore all render the latest value. The
        // collecting scope runs on Dispatchers.Main with a SupervisorJob, so this only schedules
        // the work.
        override suspend fun emit(value: List<McpServerWithTools>) {
            refreshContentPreservingFocus()
        }
    }

    /**
     * Created on first use, then shared: the same adapter instance is attached to every checkbox
     * of every rebuild.
     */
    private val navigationKeyAdapter: KeyAdapter by lazy { createNavigationKeyAdapter() }

    /**
     * Order matters here. initComponents must add the header as child 0 and the content pane
     * second before refreshContent runs, because updateSearchFieldVisibility finds them by index.
     * The first rebuild is synchronous, so rows exist before any flow emission is handled.
     */
    init {
        background = UIUtil.getPanelBackground()
        border = JBUI.Borders.empty(0, 0)
        // At scale 1 this asks for 400 by 500 pixels.
        preferredSize = Dimension(POPUP_WIDTH, POPUP_MAX_HEIGHT)

        initComponents()
        setupSearch()
        setupFocusCycling()
        refreshContent()

        // Setup flow collection for MCP tools updates
        setupFlowCollection()
    }

    /**
     * Set up Flow collection for MCP tools updates.
     */
    private fun setupFlowCollection() {
        // The collection runs until dispose cancels the scope. Until then, every emission rebuilds
        // this panel, whether or not it is still on screen.
        coroutineScope.launch {
            mcpToolsService.mcpTools.collect(McpToolsCollector())
        }
    }

    /**
     * Dispose of resources including coroutine scope
     */
    fun dispose() {
        // No code in this class calls this, so whoever shows the popup has to call it to stop the
        // flow collection.
        coroutineScope.cancel()
    }

    /**
     * Creates a reusable KeyAdapter for handling common navigation and selection keys.
     */
    private fun createNavigationKeyAdapter(): KeyAdapter {
        return object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // Enter and Space act on the focused checkbox. Up and Down follow the order of
                // allFocusableComponents, not the on-screen layout.
                when (e.keyCode) {
                    KeyEvent.VK_SPACE, KeyEvent.VK_ENTER -> handleSelection(e)
                    KeyEvent.VK_UP -> navigateUp(e)
                    KeyEvent.VK_DOWN -> navigateDown(e)
                }
            }

            /**
             * Stops at index 0, the search editor. A focus owner outside the list gives index −1,
             * so nothing moves. The key is consumed either way, so ancestors' key bindings such as
             * scroll-pane scrolling do not also act on it.
             */
            private fun navigateUp(e: KeyEvent) {
                val components = allFocusableComponents()
                val focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
                val currentIndex = components.indexOf(focused)
                if (currentIndex > 0) {
                    components[currentIndex - 1].requestFocusInWindow()
                }
                e.consume()
            }

            /**
             * From the last entry nothing moves. A focus owner outside the list gives index −1,
             * which passes the bound check, so Down then focuses the search editor at index 0.
             */
            private fun navigateDown(e: KeyEvent) {
                val components = allFocusableComponents()
                val focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
                val currentIndex = components.indexOf(focused)
                if (currentIndex < components.size - 1) {
                    components[currentIndex + 1].requestFocusInWindow()
                }
                e.consume()
            }

            /**
             * Consuming after doClick keeps the checkbox's own Space binding from toggling it a
             * second time, because key bindings run only for key events that listeners left
             * unconsumed. Keys pressed on anything that is not a JBCheckBox pass through
             * untouched.
             */
            private fun handleSelection(e: KeyEvent) {
                val focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
                if (focused is JBCheckBox) {
                    focused.doClick()
                    e.consume()
                }
            }
        }
    }

    private fun initComponents() {
        // The header must remain child 0 of this panel; updateSearchFieldVisibility looks it up by
        // that index.
        add(createHeaderPanel(), BorderLayout.NORTH)
        add(createScrollableContentArea(), BorderLayout.CENTER)
    }

    private fun createHeaderPanel(): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            // The search panel is the header's only child, which updateSearchFieldVisibility
            // relies on when it takes child 0.
            add(createSearchPanel(), BorderLayout.SOUTH)
        }
    }

    private fun createSearchPanel(): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()

            // Create search field with proper styling
            searchField.textEditor.emptyText.text = "Search"
            // The placeholder is empty-state text, painted only while the editor is empty, so it
            // never appears in searchField.text or in the filter.
            searchField.preferredSize = Dimension(POPUP_WIDTH - CONTENT_PADDING, SEARCH_FIELD_HEIGHT)
            searchField.border = JBUI.Borders.empty()

            add(searchField, BorderLayout.CENTER)

        }
    }

    private fun createScrollableContentArea(): JBScrollPane {
        // Rows stack vertically. BoxLayout honours each row's maximumSize, which is why the row
        // builders cap the height and leave the width at Int.MAX_VALUE.
        contentPanel.layout = BoxLayout(contentPanel, BoxLayout.Y_AXIS)
        contentPanel.background = UIUtil.getPanelBackground()
        contentPanel.border = JBUI.Borders.emptyTop(4)

        return JBScrollPane(contentPanel).apply {
            border = JBUI.Borders.empty()
            // With horizontal scrolling off, rows wider than the viewport, such as ones with long
            // descriptions, are clipped on the right.
            horizontalScrollBarPolicy = JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            // Each wheel notch or arrow step scrolls 16 pixels.
            verticalScrollBar.unitIncrement = 16
            background = UIUtil.getPanelBackground()
            // Leaves an unscaled 120 pixels of the popup height for the header, so at scale 1 the
            // pane asks for 368 by 380.
            preferredSize = Dimension(POPUP_WIDTH - CONTENT_PADDING, POPUP_MAX_HEIGHT - 120)
        }
    }

    private fun setupSearch() {
        searchField.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                // Lowercasing and trimming make matching case-insensitive, so "  Git " filters the
                // same as "git". Input of only spaces becomes empty and shows everything.
                currentFilter = searchField.text.lowercase().trim()

                // Every keystroke queues its own full rebuild. Focus and caret are kept through
                // it, so typing is not interrupted when rows are replaced.
                refreshContentPreservingFocus()
            }
        })

        // Handle Down arrow key from search field to navigate to tools
        searchField.textEditor.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    // Up in the search field is consumed, so no later handler acts on it.
                    KeyEvent.VK_UP -> {
                        e.consume()
                    }

                    KeyEvent.VK_DOWN -> {
                        // Navigate to first tool control
                        navigateToFirstTool(e)
                    }
                }
            }
        })
    }

    /**
     * Executes an action while preserving search field focus and caret position.
     * This prevents focus loss during refresh operations.
     */
    private fun preserveSearchFieldFocus(action: () -> Unit) {
        // Focus and caret are captured before the action and restored only if the editor had
        // focus, so a rebuild during typing leaves the caret in place. If a checkbox had focus,
        // nothing is restored, and that checkbox no longer exists after the rebuild.
        val wasFocused = searchField.textEditor.hasFocus()
        val caretPosition = searchField.textEditor.caretPosition

        action()

        if (wasFocused) {
            searchField.textEditor.requestFocusInWindow()
            // The saved offset is still in range because a rebuild never changes the search text.
            searchField.textEditor.caretPosition = caretPosition
        }
    }

    /**
     * Index 0 is the search editor itself, so index 1 is the first server checkbox, or the first
     * built-in tool checkbox when no server is listed. With only the editor in the list, the key
     * is left unconsumed.
     */
    private fun navigateToFirstTool(e: KeyEvent) {
        val components = allFocusableComponents()
        if (components.size > 1) {
            components[1].requestFocusInWindow()
            e.consume()
        }
    }

    /**
     * Rebuilds instead of patching. Old rows are removed, the maps are cleared so no entry points
     * at a removed checkbox, then rows are recreated from mcpTools.value and the selected built-in
     * list.
     */
    private fun refreshContent() {
        contentPanel.removeAll()
        clearComponentMaps()

        val mcpServers = mcpToolsService.mcpTools.value
        // A built-in chat mode reads tools from the store service. Any other mode, and a null
        // mode, read the conversation tool service.
        val builtInTools = if (currentChatMode?.isBuiltIn == true) {
            ConversationToolStoreService.getInstance().getBuiltInTools()
        } else {
            conversationToolService.builtInTools
        }
        // Servers that all have empty tool lists, with no built-in tools, count as empty and get
        // the add-tools state. Tools hidden only by the filter still count, so a failed search
        // shows the list path instead.
        val hasAnyToolsInSystem = mcpServers.any { it.tools.isNotEmpty() } || builtInTools.isNotEmpty()

        // Update search field visibility based on tool availability
        updateSearchFieldVisibility(hasAnyToolsInSystem)

        // The choice is re-made on each rebuild, so the same panel can move between the empty
        // state and the list as the flow emits.
        if (!hasAnyToolsInSystem) {
            showEmptyState()
        } else {
            showToolList(mcpServers, builtInTools)
        }

        // Rows were added to an already laid-out panel, so revalidate and repaint are needed to
        // lay out and draw the new rows.
        contentPanel.revalidate()
        contentPanel.repaint()
    }

    /**
     * builtInServerCheckbox is not cleared here. It is replaced each time showToolList builds the
     * built-in header.
     */
    private fun clearComponentMaps() {
        toolCheckboxes.clear()
        serverCheckboxes.clear()
        allToolPanels.clear()
    }

    private fun updateSearchFieldVisibility(hasAnyToolsInSystem: Boolean) {
        // Finds children by position: this panel's child 0 is the header from initComponents, and
        // the header's child 0 is the search panel. Reordering either one makes these casts fail.
        val headerPanel = this.getComponent(0) as JPanel // Header panel
        val searchPanel = headerPanel.getComponent(0) as JPanel // Search panel
        // Hidden only when there are no tools at all. A search with no matches keeps the field
        // visible so its text can be edited.
        searchPanel.isVisible = hasAnyToolsInSystem
    }

    private fun showEmptyState() {
        // Add vertical glue, empty state panel, and vertical glue for better vertical alignment
        val emptyStatePanel = createEmptyStatePanel()
        // Equal glue above and below lets BoxLayout split the spare height evenly, which centres
        // the panel vertically.
        contentPanel.add(Box.createVerticalGlue())
        contentPanel.add(emptyStatePanel)
        contentPanel.add(Box.createVerticalGlue())
    }

    private fun createEmptyStatePanel(): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            border = JBUI.Borders.empty(40, 40)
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

    private fun createEmptyStateTitleLabel(): JBLabel {
        return JBLabel("Add MCP Tools", AllIcons.General.Add, JBLabel.LEFT).apply {
            // Two points larger than the label's default font.
            font = font.deriveFont(font.size + 2f)
            foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
            alignmentX = Component.CENTER_ALIGNMENT
            horizontalAlignment = SwingConstants.CENTER
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            iconTextGap = 4

            addMouseListener(object : MouseAdapter() {
                // Clicking the title only hands off to onAddMoreToolsClick; this panel does
                // nothing further and does not close itself.
                override fun mouseClicked(e: MouseEvent) {
                    onAddMoreToolsClick()
                }
            })
        }
    }

    private fun createEmptyStateDescriptionLabel(): JBLabel {
        return JBLabel("Enhance your tools with MCP integration.").apply {
            alignmentX = Component.CENTER_ALIGNMENT
            foreground = UIUtil.getInactiveTextColor()
            horizontalAlignment = SwingConstants.CENTER
        }
    }

    private fun createEmptyStateLinkLabel(): JBLabel {
        return JBLabel("<html><div style='text-align: center;'>" +
                "<a href='#'>Get more info</a> on how MCP extends tool capabilities.</div></html>").apply {
            alignmentX = Component.CENTER_ALIGNMENT
            horizontalAlignment = SwingConstants.CENTER
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

            // The listener covers the whole label, so a click on the plain sentence opens the docs
            // as well as a click on the link text.
            addMouseListener(EmptyStateLinkMouseAdapter())
        }
    }

    /**
     * The built-in section comes first. Then each matching server gets a header, followed by its
     * matching tools when expanded, and a 2-pixel strut after it. The built-in header is added
     * even when the filter hides all of its tools.
     */
    private fun showToolList(mcpServers: List<McpServerWithTools>, builtInTools: List<LanguageModelTool>) {
        var firstFocusableComponent: JBCheckBox? = null
        var hasAnyVisibleContent = false

        // Add Built-in tools section first
        val builtInSectionPanel = createBuiltInToolsPanel(builtInTools)
        contentPanel.add(builtInSectionPanel)
        // When the built-in section is collapsed, no built-in rows exist and none are registered
        // in toolCheckboxes, so this section cannot set hasAnyVisibleContent.
        if (builtInToolsExpanded) {
            for (tool in builtInTools) {
                // Apply search filtering to built-in tools
                if (currentFilter.isNotEmpty() && !tool.name.lowercase().contains(currentFilter)) {
                    continue
                }
                val toolPanel = createBuiltInToolPanel(tool)
                contentPanel.add(toolPanel)
                hasAnyVisibleContent = true
            }
        }

        // Add MCP server tools sections
        for (mcpServer in mcpServers) {
            if (serverMatchesFilter(mcpServer)) {
                val serverPanel = createModernServerPanel(mcpServer)
                contentPanel.add(serverPanel)
                hasAnyVisibleContent = true

                if (firstFocusableComponent == null) {
                    firstFocusableComponent = serverCheckboxes[mcpServer.name]
                }

                // Only show tools for expanded servers
                val isExpanded = serverExpandedState[mcpServer.name] ?: true
                if (isExpanded) {
                    val tools = mcpServer.tools
                    for (tool in tools) {
                        // With filter "fs", a server named "fs-server" matches by name, and all
                        // its tools pass because toolMatchesFilter also accepts the server name.
                        // With filter "read", that server is listed because its tool "read"
                        // matches, but only that tool's row is shown.
                        if (toolMatchesFilter(mcpServer, tool)) {
                            val toolPanel = createModernToolPanel(mcpServer.name, tool.name, tool.description, tool.isEnabled)
                            contentPanel.add(toolPanel)
                            allToolPanels[Pair(mcpServer.name, tool.name)] = toolPanel
                        }
                    }
                }

                // Add a smaller gap between servers
                contentPanel.add(Box.createVerticalStrut(JBUI.scale(2)))
            }
        }

        // Show "no results" message if search filter has no matches
        if (!hasAnyVisibleContent && currentFilter.isNotEmpty()) {
            showNoSearchResults()
        }
    }

    /**
     * Checks if an MCP server matches the current search filter.
     * Returns true if the server name or any of its tools match the filter.
     */
    private fun serverMatchesFilter(server: McpServerWithTools): Boolean {
        // An empty filter accepts every server, including ones without tools.
        if (currentFilter.isEmpty()) return true

        // A server also matches through any tool's name or description, so its header can show
        // while most of its tools are filtered out.
        return server.name.lowercase().contains(currentFilter) ||
                server.tools.any { tool ->
                    tool.name.lowercase().contains(currentFilter) ||
                    tool.description.lowercase().contains(currentFilter)
                }
    }

    /**
     * Checks if an MCP tool matches the current search filter.
     * Returns true if the tool name, tool description or server name matches the filter.
     */
    private fun toolMatchesFilter(server: McpServerWithTools, tool: McpTool): Boolean {
        if (currentFilter.isEmpty()) return true

        return tool.name.lowercase().contains(currentFilter) ||
               tool.description.lowercase().contains(currentFilter) ||
               server.name.lowercase().contains(currentFilter)
    }

    /**
     * Added after the built-in header, so the header stays above the message.
     */
    private fun showNoSearchResults() {
        val noResultsPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = UIUtil.getPanelBackground()
            border = JBUI.Borders.empty(40, 20)

            val noResultsLabel = JBLabel("No tools match your search").apply {
                alignmentX = Component.CENTER_ALIGNMENT
                foreground = UIUtil.getInactiveTextColor()
                horizontalAlignment = SwingConstants.CENTER
            }

            add(noResultsLabel)
        }

        contentPanel.add(noResultsPanel)
    }

    private fun createModernServerPanel(server: McpServerWithTools): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            // Keeps the width the layout proposes but fixes the height. Together with the height
            // cap in maximumSize, this stops BoxLayout from stretching the row when the list is
            // shorter than the viewport.
            preferredSize = Dimension(preferredSize.width, SERVER_ITEM_HEIGHT)
            maximumSize = Dimension(Int.MAX_VALUE, SERVER_ITEM_HEIGHT)
            border = JBUI.Borders.empty(0, 0)

            // Initialize expanded state if not set
            if (!serverExpandedState.containsKey(server.name)) {
                serverExpandedState[server.name] = true
            }

            // Arrow, checkbox, name and then actions, all left-aligned in the WEST slot, so the
            // row's east side stays empty.
            val leftPanel = createServerLeftPanelWithArrow(server)
            add(leftPanel, BorderLayout.WEST)

            // A click on an empty part of the row toggles the server checkbox. The arrow and the
            // action labels carry their own listeners and handle their own clicks.
            makeServerPanelClickable(this, server)
        }
    }

    /**
     * Creates a clickable action link that performs an action when clicked (e.g., "Start").
     */
    private fun createActionButton(text: String, action: () -> Unit): JBLabel {
        // Starts in the inactive colour that ActionButtonMouseAdapter restores when the mouse
        // leaves.
        return JBLabel(text).apply {
            foreground = UIUtil.getInactiveTextColor()
            // 1.5 points below the default size, the size shared by the other labels in a server's
            // action row.
            font = font.deriveFont(font.size - 1.5f)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

            addMouseListener(ActionButtonMouseAdapter(action, this))
        }
    }

    /**
     * Creates a static display of text (e.g., "3 tools").
     */
    private fun createStaticLabel(text: String): JBLabel {
        // Same look as an action button but with a default cursor and no listener, so it reacts to
        // nothing itself.
        return JBLabel(text).apply {
            foreground = UIUtil.getInactiveTextColor()
            font = font.deriveFont(font.size - 1.5f)
            cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
        }
    }

    /**
     * Creates a "More..." clickable button that opens a popup menu with additional actions.
     */
    private fun createMoreButton(server: McpServerWithTools): JBLabel {
        // Hover and exit colours mirror ActionButtonMouseAdapter. A click opens the server menu
        // under this label and is consumed.
        return JBLabel("More...").apply {
            foreground = UIUtil.getInactiveTextColor()
            font = font.deriveFont(font.size - 1.5f)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    showMorePopup(this@apply, server)
                    e.consume()
                }

                override fun mouseEntered(e: MouseEvent) {
                    this@apply.foreground = JBUI.CurrentTheme.Link.Foreground.HOVERED
                }

                override fun mouseExited(e: MouseEvent) {
                    this@apply.foreground = UIUtil.getInactiveTextColor()
                }
            })
        }
    }

    /**
     * Creates a registry info label with tooltip for server information.
     */
    private fun createRegistryInfoIcon(registryInfo: String): JBLabel {
        // Shows a fixed caption with the registry text only in its tooltip, unlike
        // addRegistryInfoDisplay, which prints the text inline.
        return JBLabel("Registry Information").apply {
            foreground = UIUtil.getInactiveTextColor()
            font = font.deriveFont(font.size - 1.5f)
            toolTipText = registryInfo
            cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
        }
    }

    /**
     * Shows the "More..." popup menu with server actions.
     */
    private fun showMorePopup(button: JBLabel, server: McpServerWithTools) {
        val popupMenu = JPopupMenu()

        val desiredModelAccess = popupMenu.add("Configure Model Access")
        desiredModelAccess.addActionListener {
            openSamplingModelSelector(server.name)
        }


        // x 0 and y equal to the label's height put the menu's top-left corner at the label's
        // bottom-left corner.
        popupMenu.show(button, 0, button.height)
    }

    /**
     * Handles server action commands (start, stop, restart).
     * Maps action strings to MCPServerAction enum and delegates to McpServerActionCommandService.
     */
    private fun onServerAction(serverName: String, action: String) {
        // Matching is case-insensitive, so "Restart" and "restart" both map. Any other string
        // returns before the command service is fetched, and nothing is sent.
        val mcpAction = when (action.lowercase()) {
            "stop" -> MCPServerAction.STOP
            "start" -> MCPServerAction.START
            "restart" -> MCPServerAction.RESTART
            else -> return // Unknown action, ignore
        }
        val actionService = McpServerActionCommandService.getInstance()
        actionService.sendServerAction(serverName, mcpAction)
    }

    private fun openSamplingModelSelector(serverName: String) {
        // Try to resolve a project to use; fall back to null (app-level dialog)
        val project = com.intellij.openapi.project.ProjectManager.getInstance().openProjects.firstOrNull()
        val dialog = com.github.cyvotia.mcp.dialog.McpSamplingModelSelectorDialog(project, serverName)
        // Nothing is stored when the dialog is cancelled.
        if (dialog.showAndGet()) {
            val selected = dialog.selectedModelNames()
            // Persist to McpSamplingConfigurationService, keeping the rest of the existing config
            val service = com.github.cyvotia.mcp.service.McpSamplingConfigurationService.getInstance()
            val current = service.getSamplingConfig(serverName)
            // Only getDesiredModelNames is replaced through copy, and the other fields of an
            // existing config are kept. A server without a config gets a default one carrying just
            // the selection.
            val updated = (current ?: com.github.cyvotia.mcp.service.McpSamplingConfigurationService.SamplingConfig())
                .copy(getDesiredModelNames = selected)
            service.setSamplingConfig(serverName, updated)
        }
    }

    /**
     * Toggles the expanded/collapsed state of a server and refreshes the content.
     */
    private fun toggleServerExpansion(serverName: String) {
        // A missing entry counts as expanded, so the first toggle collapses the server.
        val currentState = serverExpandedState[serverName] ?: true
        serverExpandedState[serverName] = !currentState
        refreshContentPreservingFocus()
    }

    /**
     * Toggles the expanded/collapsed state of the Built-in tools section and refreshes the content.
     */
    private fun toggleBuiltInToolsExpansion() {
        // The arrow and the rows change only when the queued rebuild runs, not at this assignment.
        builtInToolsExpanded = !builtInToolsExpanded
        refreshContentPreservingFocus()
    }


    /**
     * Creates the Built-in tools server-like section header with a single checkbox for all built-in tools.
     */
    private fun createBuiltInToolsPanel(builtInTools: List<LanguageModelTool>): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            preferredSize = Dimension(preferredSize.width, SERVER_ITEM_HEIGHT)
            maximumSize = Dimension(Int.MAX_VALUE, SERVER_ITEM_HEIGHT)
            border = JBUI.Borders.empty(0, 0)

            // FlowLayout with no horizontal gap and a 2-pixel vertical gap; the spacing between
            // items comes from the explicit struts.
            val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 2)).apply {
                background = null
            }
            add(leftPanel, BorderLayout.WEST)

            // The arrow reflects the state at build time. A click flips builtInToolsExpanded, and
            // the queued rebuild draws the new arrow. The tooltip set next replaces the generic
            // one.
            val expandCollapseArrow = createExpandCollapseArrowButton(builtInToolsExpanded) {
                toggleBuiltInToolsExpansion()
            }.apply {
                toolTipText = if (builtInToolsExpanded) "Collapse built-in tools" else "Expand built-in tools"
            }

            // all on an empty list is true, so with no built-in tools the header checkbox starts
            // checked.
            val allBuiltInToolsEnabled = builtInTools.all { it.isEnabled }
            val builtInCheckBox = createModernCheckBox("", allBuiltInToolsEnabled)

            // Puts the header on the shared adapter, so Enter and Space on it call doClick.
            builtInCheckBox.addKeyListener(navigationKeyAdapter)

            // Handle checkbox state changes - enable/disable all built-in tools
            builtInCheckBox.addActionListener {
                // One callback goes out for every built-in tool, including tools hidden by
                // collapse or filter. Only rendered rows have a checkbox to update, and
                // setSelected on those fires no action event, so their own listeners do not run
                // again.
                val newState = builtInCheckBox.isSelected

                builtInTools.forEach { tool ->
                    val type = tool.type ?: "client"
                    onToolStatusChange("built-in-tools", tool.name, newState, type)

                    // Update the individual tool checkbox state
                    val toolCheckBox = toolCheckboxes[Pair("built-in-tools", tool.name)]
                    toolCheckBox?.isSelected = newState
                }
            }

            // Store reference to the built-in server checkbox
            builtInServerCheckbox = builtInCheckBox

            val levelLabel = JBLabel("Built-in tools").apply {
                foreground = UIUtil.getLabelForeground()
            }

            leftPanel.add(expandCollapseArrow)
            leftPanel.add(Box.createHorizontalStrut(4))
            leftPanel.add(builtInCheckBox)
            leftPanel.add(Box.createHorizontalStrut(8))
            leftPanel.add(levelLabel)
        }
    }

    /**
     * Creates a modern panel for a built-in tool.
     */
    private fun createBuiltInToolPanel(tool: LanguageModelTool): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            preferredSize = Dimension(preferredSize.width, TOOL_ITEM_HEIGHT)
            maximumSize = Dimension(Int.MAX_VALUE, TOOL_ITEM_HEIGHT)
            // The left inset of INDENTATION pixels, 36 at scale 1, sets tool rows in under their
            // section header.
            border = JBUI.Borders.empty(2, INDENTATION, 2, 0)

            val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 1)).apply {
                background = null
            }
            add(leftPanel, BorderLayout.WEST)

            val builtInCheckBox = createModernCheckBox("", tool.isEnabled).apply {
                addKeyListener(navigationKeyAdapter)
                addActionListener {
                    val toolName = tool.name
                    val toolStatus = this.isSelected
                    val type = tool.type ?: "client"
                    onToolStatusChange("built-in-tools", toolName, toolStatus, type)
                    // Recomputes the header from the built-in checkboxes registered in the latest
                    // rebuild only, so rows hidden by collapse or filter play no part.
                    builtInServerCheckbox?.let { serverCheckbox ->
                        val builtInToolCheckboxes =
                            toolCheckboxes.filter { it.key.first == "built-in-tools" }.map { it.value }
                        serverCheckbox.isSelected = builtInToolCheckboxes.all { it.isSelected }
                    }
                }
            }

            val toolNameLabel = JBLabel(tool.name).apply {
                foreground = UIUtil.getLabelForeground()
            }

            // Registered so the header checkbox, keyboard navigation and the Tab policy can find
            // this checkbox.
            toolCheckboxes[Pair("built-in-tools", tool.name)] = builtInCheckBox

            leftPanel.add(builtInCheckBox)
            leftPanel.add(Box.createHorizontalStrut(8))
            leftPanel.add(toolNameLabel)

            // A blank description adds neither the label nor its leading strut.
            if (tool.description.isNotBlank()) {
                leftPanel.add(Box.createHorizontalStrut(8))
                leftPanel.add(JBLabel(tool.description).apply {
                    foreground = UIUtil.getInactiveTextColor()
                    font = font.deriveFont(font.size - 1.0f)
                })
            }

            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            // The row click goes through doClick on this row's checkbox, so a click anywhere on
            // the row behaves like clicking the box.
            addMouseListener(BuiltInToolPanelMouseAdapter(builtInCheckBox, this))
        }
    }

    private fun createServerLeftPanelWithArrow(server: McpServerWithTools): JPanel {
        val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 2)).apply {
            background = null
        }

        // An error counts only when non-null and non-empty. Status is compared case-sensitively
        // with "blocked" here.
        val hasError = !server.error.isNullOrEmpty()
        val hasRegistryInfo = !server.registryInfo.isNullOrEmpty()
        val isBlocked = server.status == "blocked"
        // A server with no tools has all == true, so its checkbox starts checked unless it has an
        // error or is blocked.
        val allEnabled = server.tools.all { it.isEnabled }

        val isExpanded = serverExpandedState[server.name] ?: true
        val arrowButton = createExpandCollapseArrowButton(isExpanded) {
            toggleServerExpansion(server.name)
        }.apply {
            toolTipText = if (isExpanded) "Collapse tools" else "Expand tools"
        }

        // Errors and blocking are treated the same here: the name is greyed and the checkbox
        // disabled.
        val serverCheckBox = createServerCheckBox(server, hasError || isBlocked, allEnabled)
        val serverLabel = createServerLabel(server, hasError || isBlocked)

        // Add arrow button first, then checkbox and label
        leftPanel.add(arrowButton)
        leftPanel.add(Box.createHorizontalStrut(4))
        leftPanel.add(serverCheckBox)
        leftPanel.add(Box.createHorizontalStrut(8))
        leftPanel.add(serverLabel)
        leftPanel.add(Box.createHorizontalStrut(8))

        // If server is blocked and has registry info, show only registry info (no actions)
        if (isBlocked && !server.registryInfo.isNullOrEmpty()) {
            // A blocked server with registry info shows only that text after its name, and the
            // actions renderer is not called.
            addRegistryInfoDisplay(leftPanel, server.registryInfo)
            return leftPanel
        }

        // Normal case: the server's action links, registry info and More menu (Logout and Clear
        // OAuth for a server signed in through OAuth)
        McpServerActionsRenderer().addServerActionsToPanel(leftPanel, server)

        return leftPanel
    }

    private fun addRegistryInfoDisplay(leftPanel: JPanel, registryInfo: String) {
        // This strut adds to the one already placed after the server name, giving 16 pixels before
        // the text.
        leftPanel.add(Box.createHorizontalStrut(8))

        leftPanel.add(JBLabel(registryInfo).apply {
            foreground = UIUtil.getInactiveTextColor()
            font = font.deriveFont(font.size - 1.0f)
        })
    }

    private fun addServerActions(leftPanel: JPanel, server: McpServerWithTools, hasRegistryInfo: Boolean) {
        // For a running server with 2 tools and no registry info, the row reads "Running | Restart
        // | Stop | 2 tools | More...". A separator goes before every label after the first and
        // once before the trailing items, and each label is followed by a 4-pixel strut.
        val actionButtons = getServerActionButtons(server)

        // Add action buttons with separators
        actionButtons.forEachIndexed { index, button ->
            if (index > 0) {
                leftPanel.add(JBLabel("|").apply {
                    foreground = UIUtil.getInactiveTextColor()
                    font = font.deriveFont(font.size - 1.0f)
                })
                leftPanel.add(Box.createHorizontalStrut(4))
            }
            leftPanel.add(button)
            leftPanel.add(Box.createHorizontalStrut(4))
        }

        // Add separator before registry info / More button
        if (actionButtons.isNotEmpty()) {
            leftPanel.add(JBLabel("|").apply {
                foreground = UIUtil.getInactiveTextColor()
                font = font.deriveFont(font.size - 1.0f)
            })
            leftPanel.add(Box.createHorizontalStrut(4))
        }

        // Add registry info icon if available
        if (hasRegistryInfo && !server.registryInfo.isNullOrEmpty()) {
            leftPanel.add(createRegistryInfoIcon(server.registryInfo))
            leftPanel.add(Box.createHorizontalStrut(4))

            // Add separator between Registry and More
            leftPanel.add(JBLabel("|").apply {
                foreground = UIUtil.getInactiveTextColor()
                font = font.deriveFont(font.size - 1.0f)
            })
            leftPanel.add(Box.createHorizontalStrut(4))
        }

        leftPanel.add(createMoreButton(server))
    }

    private fun getServerActionButtons(server: McpServerWithTools): List<JBLabel> {
        val buttons = mutableListOf<JBLabel>()
        // Status is lowercased first, so "Running" and "RUNNING" both match. An unknown status
        // adds no status labels and leaves only the counts.
        val status = server.status.lowercase()

        when (status) {
            "stopped" -> {
                buttons.add(createActionButton("Start") { onServerAction(server.name, "start") })
            }

            "error" -> {
                // In the error state, "Error" opens the log window focused on this server and
                // "Restart" sends a restart command.
                buttons.add(createActionButton("Error") { openMcpLogToolWindowAndSelectServer(server.name) })
                buttons.add(createActionButton("Restart") { onServerAction(server.name, "restart") })
            }

            "starting" -> {
                buttons.add(createStaticLabel("Starting"))
            }

            "running" -> {
                buttons.add(createStaticLabel("Running"))
                buttons.add(createActionButton("Restart") { onServerAction(server.name, "restart") })
                buttons.add(createActionButton("Stop") { onServerAction(server.name, "stop") })
            }
        }

        val toolsCount = server.tools.size
        val promptsCount = server.prompts?.size ?: 0
        // Resources and resource templates add up to one count, so 2 resources and 1 template show
        // "3 resources". A null list counts as zero.
        val resourcesCount = (server.resources?.size ?: 0) + (server.resourceTemplates?.size ?: 0)

        // The plural "s" appears only above 1, so 1 gives "1 tool" and 3 gives "3 tools". A zero
        // count adds no label.
        if (toolsCount > 0) buttons.add(createStaticLabel("$toolsCount tool${if (toolsCount > 1) "s" else ""}"))
        if (promptsCount > 0) buttons.add(createStaticLabel("$promptsCount prompt${if (promptsCount > 1) "s" else ""}"))
        if (resourcesCount > 0) buttons.add(
            createStaticLabel(
                "$resourcesCount resource${if (resourcesCount > 1) "s" else ""}"
            )
        )

        return buttons
    }

    private fun createServerCheckBox(
        server: McpServerWithTools,
        hasError: Boolean,
        allEnabled: Boolean
    ): JBCheckBox {
        // A server with an error starts unchecked and disabled, whatever its tools say. A disabled
        // checkbox ignores doClick, so the row click and Enter or Space do nothing for it.
        val serverCheckBox = createModernCheckBox("", !hasError && allEnabled).apply {
            isEnabled = !hasError

            addKeyListener(navigationKeyAdapter)

            addActionListener {
                val serverStatus = this.isSelected
                onServerStatusChange(server.name, serverStatus)
                // The server change is reported first, then copied onto the server's rendered tool
                // checkboxes. Those programmatic changes fire no action events, so no per-tool
                // callbacks are sent.
                updateToolCheckboxesForServer(server.name, serverStatus)
            }
        }
        serverCheckboxes[server.name] = serverCheckBox
        return serverCheckBox
    }

    private fun createServerLabel(server: McpServerWithTools, hasError: Boolean): JBLabel {
        return JBLabel(server.name).apply {
            foreground = if (hasError) UIUtil.getInactiveTextColor() else UIUtil.getLabelForeground()
        }
    }

    private fun openMcpLogToolWindow() {
        try {
            val openProjects = com.intellij.openapi.project.ProjectManager.getInstance().openProjects
            val project = openProjects.firstOrNull { isHostedBy(it) } ?: openProjects.firstOrNull()
            if (project != null) {
                val toolWindowManager = ToolWindowManager.getInstance(project)

                // Try to show the MCP Log tool window
                val toolWindow = toolWindowManager.getToolWindow("GitHub Copilot MCP Log")
                toolWindow?.show()

                // Find and close the parent JDialog
                val parentWindow = SwingUtilities.getWindowAncestor(this)
                if (parentWindow is JDialog) {
                    parentWindow.dispose()
                }
            }
        } catch (e: Exception) {
            // Silent failure
        }
    }

    private fun openMcpLogToolWindowAndSelectServer(serverName: String) {
        try {
            val openProjects = com.intellij.openapi.project.ProjectManager.getInstance().openProjects
            // Prefers the project whose frame owns this popup's window, otherwise the first open
            // project. With no project open, nothing happens and the popup stays open.
            val project = openProjects.firstOrNull { isHostedBy(it) } ?: openProjects.firstOrNull()
            if (project != null) {
                val toolWindowManager = ToolWindowManager.getInstance(project)

                // Try to show the MCP Log tool window
                val toolWindow = toolWindowManager.getToolWindow("GitHub Copilot MCP Log")
                if (toolWindow != null) {
                    // The callback runs after the window is shown. Only the content at index 0 is
                    // checked, and the server is selected only if that content's disposer is the
                    // imported MCP log view type.
                    toolWindow.show {
                        // After showing, try to find the CopilotMCPLogView and select the server
                        val content = toolWindow.contentManager.getContent(0)
                        if (content != null) {
                            // The content's disposer is expected to be the CopilotMCPLogView
                            val component = content.disposer
                            if (component is CopilotMCPLogView) {
                                component.selectServer(serverName)
                            }
                        }
                    }
                }

                // Find and close the parent JDialog
                val parentWindow = SwingUtilities.getWindowAncestor(this)
                // The popup closes whenever a project was found, even when the tool window lookup
                // returned null.
                if (parentWindow is JDialog) {
                    parentWindow.dispose()
                }
            }
        } catch (e: Exception) {
            // Silent failure
        }
    }

    /**
     * Walks up the owner chain from this panel's window and returns true on reaching the project's
     * frame, as for a dialog owned by that frame. A project without a frame, or a panel not yet in
     * a window, gives false.
     */
    private fun isHostedBy(project: com.intellij.openapi.project.Project): Boolean {
        val frame = com.intellij.openapi.wm.WindowManager.getInstance().getFrame(project) ?: return false
        var window: java.awt.Window? = SwingUtilities.getWindowAncestor(this)
        while (window != null) {
            if (window == frame) return true
            window = window.owner
        }
        return false
    }

    private fun makeServerPanelClickable(panel: JPanel, server: McpServerWithTools) {
        panel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        panel.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Looked up by name in the latest rebuild's map, so the click reaches the checkbox
                // built together with this row.
                val serverCheckBox = serverCheckboxes[server.name]
                serverCheckBox?.doClick()
            }

            override fun mouseEntered(e: MouseEvent) {
                panel.background = UIUtil.getListSelectionBackground(false)
            }

            override fun mouseExited(e: MouseEvent) {
                panel.background = UIUtil.getPanelBackground()
            }
        })
    }

    private fun updateToolCheckboxesForServer(serverName: String, isSelected: Boolean) {
        // Only tools rendered in the latest rebuild are in the map, so collapsed or filtered-out
        // tools keep whatever checkbox state they had.
        toolCheckboxes.filter { it.key.first == serverName }.forEach { (_, checkBox) ->
            checkBox.isSelected = isSelected
        }
    }

    private fun createModernToolPanel(
        serverName: String,
        toolName: String,
        toolDescription: String,
        isEnabled: Boolean
    ): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            preferredSize = Dimension(preferredSize.width, TOOL_ITEM_HEIGHT)
            maximumSize = Dimension(Int.MAX_VALUE, TOOL_ITEM_HEIGHT)
            // Same height cap and indentation as built-in tool rows, so both kinds line up under
            // their headers.
            border = JBUI.Borders.empty(2, INDENTATION, 2, 0)

            val leftPanel = createToolLeftPanel(serverName, toolName, toolDescription, isEnabled)
            add(leftPanel, BorderLayout.WEST)

            makeToolPanelClickable(this, serverName, toolName)
        }
    }

    private fun createToolLeftPanel(
        serverName: String,
        toolName: String,
        toolDescription: String,
        isEnabled: Boolean
    ): JPanel {
        val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 1)).apply {
            background = null
        }

        val toolCheckBox = createToolCheckBox(serverName, toolName, isEnabled)
        val toolNameLabel = JBLabel(toolName).apply {
            foreground = UIUtil.getLabelForeground()
        }

        // Pack tightly: checkbox | tool name
        leftPanel.add(toolCheckBox)
        leftPanel.add(Box.createHorizontalStrut(8))
        leftPanel.add(toolNameLabel)

        // Add tool description if available
        if (toolDescription.isNotBlank()) {
            leftPanel.add(Box.createHorizontalStrut(8))
            leftPanel.add(JBLabel(toolDescription).apply {
                foreground = UIUtil.getInactiveTextColor()
                font = font.deriveFont(font.size - 1.0f)
            })
        }

        return leftPanel
    }

    private fun createToolCheckBox(serverName: String, toolName: String, isEnabled: Boolean): JBCheckBox {
        return createModernCheckBox("", isEnabled).apply {
            addKeyListener(navigationKeyAdapter)

            addActionListener {
                // MCP tools always report the type "mcp", and the server checkbox is recomputed
                // right after the callback.
                onToolStatusChange(serverName, toolName, isSelected, "mcp")
                updateServerCheckbox(serverName)
            }
            // Registered inside apply, so the entry exists before the row's click listener or the
            // keyboard navigation can look it up.
            toolCheckboxes[Pair(serverName, toolName)] = this
        }
    }

    private fun makeToolPanelClickable(panel: JPanel, serverName: String, toolName: String) {
        panel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)

        panel.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                val toolCheckBox = toolCheckboxes[Pair(serverName, toolName)]
                toolCheckBox?.doClick()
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
        // The text is always empty here because the name sits in a separate label. Non-opaque lets
        // the row's hover colour show behind the box, and focus painting marks the box that
        // keyboard navigation reached.
        return JBCheckBox(text, selected).apply {
            border = JBUI.Borders.empty()
            isOpaque = false
            isFocusPainted = true
        }
    }

    private fun updateServerCheckbox(serverName: String) {
        // With tools A and B rendered, A on and B off, checking B makes all true and checks the
        // server. Unchecking either tool then unchecks the server.
        val serverTools = toolCheckboxes.filter { it.key.first == serverName }
        val allEnabled = serverTools.values.all { it.isSelected }
        serverCheckboxes[serverName]?.isSelected = allEnabled
    }

    /**
     * Built fresh on every call from the current maps. With one server S having tools t1 and t2,
     * and one built-in tool b, the order is: editor, S, b, t1, t2. Built-in tool checkboxes come
     * before MCP ones because they are created first.
     */
    private fun allFocusableComponents(): List<Component> {
        val components = mutableListOf<Component>()

        // Add search field first
        components.add(searchField.textEditor)

        // Add server checkboxes
        components.addAll(serverCheckboxes.values)

        // Add tool checkboxes
        components.addAll(toolCheckboxes.values)

        return components
    }

    private fun setupFocusCycling() {
        // Makes Tab and Shift+Tab cycle within this panel using allFocusableComponents, rather
        // than moving to other parts of the window.
        isFocusCycleRoot = true
        focusTraversalPolicy = createCustomFocusTraversalPolicy()
    }

    private fun createCustomFocusTraversalPolicy(): LayoutFocusTraversalPolicy {
        return object : LayoutFocusTraversalPolicy() {
            override fun getComponentAfter(aContainer: Container, aComponent: Component): Component? {
                val components = allFocusableComponents()
                val currentIndex = components.indexOf(aComponent)
                // Tab after the last entry, or from a component outside the list, wraps around to
                // the search editor.
                return if (currentIndex >= 0 && currentIndex < components.size - 1) {
                    components[currentIndex + 1]
                } else {
                    components.firstOrNull() ?: super.getComponentAfter(aContainer, aComponent)
                }
            }

            override fun getComponentBefore(aContainer: Container, aComponent: Component): Component? {
                val components = allFocusableComponents()
                val currentIndex = components.indexOf(aComponent)
                // Shift+Tab from the editor, or from a component outside the list, wraps around to
                // the last entry, which is the last tool checkbox when any tools are rendered.
                return if (currentIndex > 0) {
                    components[currentIndex - 1]
                } else {
                    components.lastOrNull() ?: super.getComponentBefore(aContainer, aComponent)
                }
            }
        }
    }

    /**
     * Schedules a content refresh on the EDT while preserving search field focus.
     */
    internal fun refreshContentPreservingFocus() {
        // invokeLater lets the calling listener finish before its component is removed. Each call
        // queues its own full rebuild.
        SwingUtilities.invokeLater {
            preserveSearchFieldFocus {
                refreshContent()
            }
        }
    }

    /**
     * Creates an expand/collapse arrow button for section headers.
     * @param isExpanded Whether the corresponding section is expanded
     * @param onToggle Callback to execute when arrow is clicked
     * @return JBLabel with arrow icon and click handling
     */
    private fun createExpandCollapseArrowButton(isExpanded: Boolean, onToggle: () -> Unit): JBLabel {
        // Down arrow when expanded, right arrow when collapsed. Both callers overwrite the generic
        // tooltip set here.
        val arrowIcon = if (isExpanded) AllIcons.General.ArrowDown else AllIcons.General.ArrowRight

        return JBLabel(arrowIcon).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = if (isExpanded) "Collapse" else "Expand"

            addMouseListener(ExpandCollapseMouseAdapter(onToggle))
        }
    }

    /**
     * Creates a popup panel for use in popup windows.
     * Simply returns this component with focus request for search field.
     */
    fun createPopupPanel(): JPanel {
        // Deferred so the caller can place and show the panel first, because requestFocusInWindow
        // fails on a component that is not yet showing.
        SwingUtilities.invokeLater {
            searchField.requestFocusInWindow()
        }
        return this
    }
}
