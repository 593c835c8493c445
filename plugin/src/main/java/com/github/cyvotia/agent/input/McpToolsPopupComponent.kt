/*
 * Builds a scrollable Swing panel that lists every MCP server from the tools service, with a
 * server checkbox followed by its tools' checkboxes indented underneath, and an "Add More
 * Tools..." link at the bottom. Each checkbox click is reported through the constructor callbacks.
 * A server click pushes its state down to that server's tool checkboxes, and a tool click
 * recomputes the server checkbox as "all tools selected". Two maps filled during construction hold
 * every checkbox and are later read by the key handler, the focus policy and the state-sync
 * helpers.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.KeyboardFocusManager
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.SwingConstants

/**
 * Component that displays a popup with hierarchical checkboxes for MCP servers and tools.
 * Servers are displayed as parent nodes, with their tools indented underneath.
 * Selecting/deselecting a server will select/deselect all its tools.
 */
class McpToolsPopupComponent(
    private val mcpToolsService: MCPToolsService,
    private val onToolStatusChange: (String, String, Boolean) -> Unit,
    private val onServerStatusChange: (String, Boolean) -> Unit,
    private val onAddMoreToolsClick: () -> Unit  // Callback when "Add More Tools" is clicked
) : JPanel(GridBagLayout()) {

    /**
     * Keyed by (server name, tool name); a repeated tool name within one server overwrites the
     * earlier entry, so only the last checkbox is tracked.
     */
    private val toolCheckboxes = mutableMapOf<Pair<String, String>, JBCheckBox>()
    /**
     * Keyed by server name; if a server name repeats, the later checkbox replaces the earlier one.
     */
    private val serverCheckboxes = mutableMapOf<String, JBCheckBox>()

    // Must be initialized before initComponents() attaches it to the checkboxes
    private val keyAdapter = object : KeyAdapter() {
        // Enter or Space toggles the focused checkbox; Up and Down step through the list built by
        // allFocusableComponents. That list holds each server checkbox followed by its tool
        // checkboxes, matching the on-screen order.
        override fun keyPressed(e: KeyEvent) {
            when (e.keyCode) {
                KeyEvent.VK_ENTER, KeyEvent.VK_SPACE -> {
                    // Toggle the checkbox that has focus
                    val focusedComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
                    if (focusedComponent is JBCheckBox) {
                        // doClick fires the action listeners, so keyboard toggles run the same
                        // callbacks as mouse clicks.
                        focusedComponent.doClick()
                        e.consume()
                    }
                }

                KeyEvent.VK_UP -> {
                    // Move focus to the previous component
                    val components = allFocusableComponents()
                    // indexOf gives -1 when the focus owner is not a tracked checkbox, and -1 > 0
                    // is false, so Up does nothing then.
                    val currentIndex = components.indexOf(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner)
                    if (currentIndex > 0) {
                        components[currentIndex - 1].requestFocusInWindow()
                    }
                }

                KeyEvent.VK_DOWN -> {
                    // Move focus to the next component
                    val components = allFocusableComponents()
                    val currentIndex = components.indexOf(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner)
                    // With an unknown focus owner the index is -1, so for a non-empty list Down
                    // moves to components[0], the first server checkbox.
                    if (currentIndex < components.size - 1) {
                        components[currentIndex + 1].requestFocusInWindow()
                    }
                }
            }
        }
    }

    /**
     * Runs after the keyAdapter property initializer because Kotlin runs initializers and init
     * blocks in declaration order.
     */
    init {
        border = BorderFactory.createEmptyBorder()

        initComponents()
        setupFocusCycling()
    }
    
    private fun initComponents() {
        val contentPanel = createContentPanel()

        val scrollPane = JBScrollPane(contentPanel).apply {
            border = BorderFactory.createEmptyBorder()
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        }

        // A single cell that fills both ways and takes all extra weight, so the scroll pane takes
        // the whole popup area.
        val gbc = GridBagConstraints().apply {
            fill = GridBagConstraints.BOTH
            weightx = 1.0
            weighty = 1.0
            gridx = 0
            gridy = 0
        }

        add(scrollPane, gbc)
    }

    private fun createContentPanel(): JPanel {
        val contentPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(2, 2, 4, 2)
            // A null background makes Swing use the parent's background.
            background = null
        }

        // The rows are built once from the service's value at construction time; later state
        // changes reach the checkboxes only through updateUIFromState.
        mcpToolsService.mcpTools.value.forEach { server ->
            val serverName = server.name
            // all() is true for an empty list, so a server with no tools starts checked.
            val allEnabled = server.tools.all { it.isEnabled }

            val serverPanel = createServerPanel(serverName, allEnabled)
            serverPanel.alignmentX = Component.LEFT_ALIGNMENT
            contentPanel.add(serverPanel)

            server.tools.forEach { tool ->
                val toolPanel = createToolPanel(server.name, tool.name, tool.description, tool.isEnabled)
                toolPanel.alignmentX = Component.LEFT_ALIGNMENT
                toolPanel.border = BorderFactory.createEmptyBorder()
                contentPanel.add(toolPanel)
            }

            // A separator follows every server, including the last one before the link.
            val separator = JSeparator(SwingConstants.HORIZONTAL)
            contentPanel.add(separator)
        }

        val addMoreToolsLabel = JLabel("Add More Tools...", CopilotIcons.AddReference, SwingConstants.LEFT).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Only mouse clicks reach this link; it is not part of the keyboard navigation
                    // list.
                    onAddMoreToolsClick()
                }
            })
            alignmentX = Component.LEFT_ALIGNMENT
            border = JBUI.Borders.emptyLeft(5)
        }

        // Add vertical strut for additional spacing
        contentPanel.add(Box.createVerticalStrut(JBUI.scale(2)))
        contentPanel.add(addMoreToolsLabel)

        return contentPanel
    }

    private fun createServerPanel(serverName: String, isEnabled: Boolean): JPanel {
        return JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            isOpaque = false
            border = BorderFactory.createEmptyBorder()

            // The server checkbox has no text because the server name goes in a separate bold
            // label.
            val checkbox = createCheckBox("", isEnabled).apply {
                addKeyListener(keyAdapter)
                addActionListener {
                    // isSelected already holds the new state when the action listener runs.
                    val serverEnabled = isSelected
                    onServerStatusChange(serverName, serverEnabled)

                    // Setting isSelected directly does not fire action events, so per-tool
                    // callbacks are not sent; only the single server callback reports the change.
                    toolCheckboxes.filter { (key, _) -> key.first == serverName }
                        .forEach { (_, checkbox) -> checkbox.isSelected = serverEnabled }
                }
            }
            serverCheckboxes[serverName] = checkbox

            val serverLabel = JLabel("MCP Server: $serverName").apply {
                // Make label bold to distinguish from tools
                font = font.deriveFont(font.style or Font.BOLD)
            }

            add(checkbox)
            add(Box.createHorizontalStrut(2))
            add(serverLabel)

            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Clicks on the strut or the label land on this row panel and are forwarded as
                    // a checkbox click.
                    checkbox.doClick()
                }
            })
        }
    }

    private fun createToolPanel(serverName: String, toolName: String, toolDescription: String?, isEnabled: Boolean): JPanel {
        return JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            isOpaque = false
            border = BorderFactory.createEmptyBorder(0, 0, 0, 0)

            val toolCheckbox = createCheckBox(toolName, isEnabled).apply {
                addKeyListener(keyAdapter)
                addActionListener {
                    // The tool callback runs first, then the server checkbox is recomputed from
                    // the sibling tool checkboxes.
                    onToolStatusChange(serverName, toolName, isSelected)
                    updateServerCheckbox(serverName)
                }
            }
            toolCheckboxes[Pair(serverName, toolName)] = toolCheckbox

            // Use actual description if available, otherwise use empty string
            val description = if (!toolDescription.isNullOrBlank()) toolDescription else ""
            val descriptionLabel = JLabel().apply {
                if (description.isNotEmpty()) {
                    text = " - $description"
                    // Smaller font
                    font = font.deriveFont(font.size - 2f)
                    foreground = JBColor.GRAY
                    toolTipText = description
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    addMouseListener(object : MouseAdapter() {
                        override fun mouseClicked(e: MouseEvent) {
                            // The label has its own mouse listener, so clicks on the description
                            // also toggle the tool.
                            toolCheckbox.doClick()
                        }
                    })
                } else {
                    text = ""
                }
            }

            // The 20-pixel strut creates the indent under the server row.
            add(Box.createHorizontalStrut(20))
            add(toolCheckbox)
            add(descriptionLabel)


            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    toolCheckbox.doClick()
                }
            })
        }
    }
    
    /**
     * Creates a checkbox with consistent styling and margin settings
     */
    private fun createCheckBox(text: String, selected: Boolean): JBCheckBox {
        return JBCheckBox(text, selected).apply {
            // Remove all margins/padding for consistent alignment
            border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
            margin = JBUI.emptyInsets()

            // This sets an initial height of 24 while keeping the checkbox's preferred width.
            setSize(preferredSize.width, 24)
        }
    }
    
    private fun updateServerCheckbox(serverName: String) {
        // For example, if server A has tool x checked and y unchecked, the result is false; once y
        // is checked it is true. A server with no tool checkboxes gets true.
        val serverChecked = toolCheckboxes.filter { (key, _) -> key.first == serverName }
            .all { (_, checkbox) -> checkbox.isSelected }
        serverCheckboxes[serverName]?.isSelected = serverChecked
    }
    
    /**
     * Resyncs every checkbox from the service's current state. As in the initial build, setting
     * isSelected does not fire any callbacks.
     */
    private fun updateUIFromState() {
        mcpToolsService.mcpTools.value.forEach { server ->
            serverCheckboxes[server.name]?.isSelected = server.tools.all { it.isEnabled }
            
            server.tools.forEach { tool ->
                toolCheckboxes[Pair(server.name, tool.name)]?.isSelected = tool.isEnabled
            }
        }
    }
    
    /**
     * Returns this component itself, not a new panel.
     */
    fun createPopupPanel(): JPanel {
        return this
    }

    /**
     * Returns a list of all focusable components in the popup.
     */
    private fun allFocusableComponents(): List<Component> {
        // mutableMapOf keeps insertion order, so servers appear in build order, each followed by
        // its tools in build order.
        val components = mutableListOf<Component>()
        serverCheckboxes.forEach { (serverName, serverCheckbox) ->
            // Add the server checkbox
            components.add(serverCheckbox)
            // Add its tool checkboxes
            components.addAll(toolCheckboxes.filterKeys { it.first == serverName }.values)
        }
        return components
    }

    /**
     * Sets up focus cycling and traversal policy for keyboard navigation.
     */
    private fun setupFocusCycling() {
        // Making the panel a focus cycle root keeps Tab traversal inside the popup.
        isFocusCycleRoot = true
        focusTraversalPolicy = object : LayoutFocusTraversalPolicy() {
            override fun getComponentAfter(aContainer: Container, aComponent: Component): Component {
                val components = allFocusableComponents()
                val index = components.indexOf(aComponent)
                // From the last checkbox, or from a component that is not in the list, focus wraps
                // to the first checkbox. With no checkboxes it defers to the default policy, and
                // !! throws if that policy returns null.
                return if (index >= 0 && index < components.size - 1) {
                    components[index + 1]
                } else {
                    (components.firstOrNull() ?: super.getComponentAfter(aContainer, aComponent))!!
                }
            }
            override fun getComponentBefore(aContainer: Container, aComponent: Component): Component {
                val components = allFocusableComponents()
                val index = components.indexOf(aComponent)
                // From the first checkbox, or from an untracked component, focus wraps back to the
                // last checkbox.
                return if (index > 0) {
                    components[index - 1]
                } else {
                    (components.lastOrNull() ?: super.getComponentBefore(aContainer, aComponent))!!
                }
            }
        }
    }
}
