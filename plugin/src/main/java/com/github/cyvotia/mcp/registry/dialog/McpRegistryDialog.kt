/*
 * Shows a non-modal dialog that lists MCP servers from a registry, pages through search results,
 * and installs or uninstalls them by editing the MCP JSON configuration. Searches and page fetches
 * run on a coroutine scope on the IO dispatcher and hand their results back through runInEdt,
 * where a generation counter drops responses that belong to an older search. The first page comes
 * from loadRegistry. Later pages come from scrolling near the bottom, or from an automatic fill
 * when the rows do not fill the viewport; both paths share the cursor, hasMoreData and
 * isLoadingMore fields. Install state is a set of "registryUrl|serverId" keys, which the Actions
 * column renderer and editor check to choose between Install and Uninstall buttons.
 */
package com.github.cyvotia.mcp.registry.dialog

import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryServerDetail
import com.github.cyvotia.mcp.registry.service.InstallationOption
import com.github.cyvotia.mcp.registry.service.McpRegistryService
import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.settings.mcp.McpConfigurable
import com.github.cyvotia.util.CopilotNotificationUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBOptionButton
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.AbstractAction
import javax.swing.AbstractCellEditor
import javax.swing.Action
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The project may be null. Each notification call in this class is guarded by a project check, so
 * with no project, installs, uninstalls and detail failures produce no notification.
 */
class McpRegistryDialog(private val project: Project?) : DialogWrapper(project) {

    /**
     * The service instances are fetched once at construction and used both from coroutines and
     * from backgroundable tasks.
     */
    private val registryService: McpRegistryService = McpRegistryService.getInstance()
    private val configService = McpConfigurationService.getInstance()
    /**
     * Parses and re-serializes the whole MCP configuration JSON when servers are installed,
     * uninstalled or scanned.
     */
    private val gson = Gson()
    private val tableModel = McpRegistryTableModel()
    private val table = JBTable(tableModel)
    private val searchField = JBTextField()
    private val loadingLabel = JBLabel("Loading MCP registry...", SwingConstants.CENTER)
    private val errorLabel = JBLabel("", SwingConstants.CENTER)
    /**
     * It is constructed with its own CardLayout, but createCenterPanel replaces that with
     * cardLayout. Every show call therefore goes through the cardLayout field to switch between
     * the "loading", "table", "error" and "config" cards.
     */
    private val centerPanel = JPanel(CardLayout())
    private val cardLayout = CardLayout()
    /**
     * Assigned inside createCenterPanel, which DialogWrapper.init() triggers.
     * autoLoadIfInsufficientContent reads it, so it must not run before init().
     */
    private lateinit var tableScrollPane: JBScrollPane
    
    // Progress indicator for loading more data
    private val progressBar = JProgressBar()

    // Background coroutine scope for async operations
    private val backgroundScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Track installed servers for quick lookup with registry_id for precision
    @Volatile
    private var installedServers: Set<String> = emptySet()
    /**
     * Set before the installed-server scan launches and cleared in its finally block, so
     * overlapping loadRegistry calls do not start a second scan.
     */
    @Volatile
    private var isLoadingInstalledServers = false // Prevent concurrent loading
    
    // Pagination state
    private val pageSize = 30
    /**
     * A null value requests the first page. After each page it is replaced by metadata.nextCursor,
     * and the next fetch passes it to continue from there.
     */
    @Volatile
    private var currentCursor: String? = null
    /**
     * Becomes false once a response carries a null or empty next cursor. Both the scroll listener
     * and the automatic fill stop fetching after that.
     */
    @Volatile
    private var hasMoreData = true
    /**
     * Set on the EDT before a follow-up page fetch launches and cleared on the EDT when it
     * completes. Scroll-triggered and automatic loading share this flag, so only one follow-up
     * fetch is in flight at a time.
     */
    @Volatile
    private var isLoadingMore = false
    /**
     * Holds the trimmed search text captured by loadRegistry. Follow-up pages reuse it, so typing
     * in the field without pressing Enter does not mix a new query into the current listing.
     */
    @Volatile
    private var currentQuery = ""
    /**
     * Incremented by each loadRegistry call, and every launched fetch captures its value. For
     * example, a search starts generation 1 and Refresh starts generation 2; when the generation-1
     * response arrives later, its callback sees 1 != 2 and returns without touching the table or
     * the paging fields.
     */
    @Volatile
    private var loadGeneration = 0

    /**
     * The order matters here: init() builds the center panel, and so assigns tableScrollPane,
     * before setupTable configures columns and loadRegistry starts the first fetch.
     */
    init {
        title = "MCP Registry"
        setSize(900, 600)
        isModal = false // Make dialog non-modal

        init()
        setupTable()
        loadRegistry()
    }

    /**
     * Create a unique registry server key by joining registryUrl and serverId with '|'
     */
    private fun createRegistryServerKey(registryUrl: String?, serverId: String): String {
        // Builds the key by plain string interpolation. Registry "R" and server "abc" give
        // "R|abc", and a null registry URL gives "null|abc". Install, uninstall, the file scan and
        // isServerInstalled all build keys this way, so lookups match.
        return "${registryUrl}|${serverId}"
    }

    /**
     * Stacks the search bar above a card panel. The card panel holds a loading label, the
     * scrollable table with a progress strip, and an error label; a config card is added later
     * only if configuration is missing.
     */
    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout())

        // Top panel with search and refresh
        val topPanel = createTopPanel()
        panel.add(topPanel, BorderLayout.NORTH)

        // Center panel with table/loading/error states
        centerPanel.layout = cardLayout

        // Loading panel
        centerPanel.add(loadingLabel, "loading")

        // Table panel with scroll pane and progress indicator
        val tablePanel = JPanel(BorderLayout())
        // This is the only place the lateinit scroll pane is assigned. The infinite-scroll
        // listener is attached to the same instance that autoLoadIfInsufficientContent inspects.
        tableScrollPane = JBScrollPane(table)
        
        // Setup infinite scroll on the scroll pane
        setupInfiniteScrollForScrollPane(tableScrollPane)
        
        tablePanel.add(tableScrollPane, BorderLayout.CENTER)
        
        // Add thinner progress bar at bottom to indicate loading more data
        progressBar.isIndeterminate = true
        progressBar.isVisible = false
        // A zero preferred width is fine under BorderLayout.SOUTH, which stretches the bar across
        // the panel and uses only its 3-pixel height.
        progressBar.preferredSize = Dimension(0, 3) // Much thinner progress bar
        progressBar.putClientProperty("JProgressBar.stripeWidth", 2) // Make stripes thinner too
        tablePanel.add(progressBar, BorderLayout.SOUTH)
        
        // The card names given here are the strings passed to cardLayout.show by the show*State
        // methods.
        centerPanel.add(tablePanel, "table")

        // Error panel  
        centerPanel.add(errorLabel, "error")

        panel.add(centerPanel, BorderLayout.CENTER)

        return panel
    }

    private fun createTopPanel(): JPanel {
        val panel = JPanel(BorderLayout())
        panel.border = JBUI.Borders.empty(10)

        val searchPanel = JPanel(FlowLayout(FlowLayout.LEFT))
        val searchLabel = JBLabel("Search:")
        searchPanel.add(searchLabel)

        searchField.preferredSize = Dimension(200, searchField.preferredSize.height)
        // A text field's action fires on Enter, so pressing Enter starts a fresh search from the
        // first page with a new generation.
        searchField.addActionListener { loadRegistry() }
        searchPanel.add(searchField)

        // Refresh button with smaller size
        val refreshButton = JButton(AllIcons.Actions.Refresh)
        refreshButton.isBorderPainted = false
        refreshButton.isContentAreaFilled = false
        refreshButton.isFocusPainted = false
        refreshButton.margin = java.awt.Insets(0, 0, 0, 0)
        refreshButton.preferredSize = Dimension(16, 16)
        refreshButton.toolTipText = "Refresh"
        // Refresh reruns the same search with the current field text and rebuilds the
        // installed-server set after the page arrives.
        refreshButton.addActionListener { loadRegistry() }
        
        searchPanel.add(Box.createHorizontalStrut(12))
        searchPanel.add(refreshButton)

        // Settings button
        val editButton = JButton(AllIcons.General.Settings)
        editButton.isBorderPainted = false
        editButton.isContentAreaFilled = false
        editButton.isFocusPainted = false
        editButton.margin = java.awt.Insets(0, 0, 0, 0)
        editButton.preferredSize = Dimension(16, 16)
        editButton.toolTipText = "Configure MCP Registry URL"
        editButton.addActionListener {
            // The listing is reloaded after the settings call returns, so a registry URL changed
            // there is used for the next search and install-state keys.
            ShowSettingsUtil.getInstance().showSettingsDialog(project, McpConfigurable::class.java)
            loadRegistry()
        }
        searchPanel.add(Box.createHorizontalStrut(12))
        searchPanel.add(editButton)

        // Left: search panel only
        panel.add(searchPanel, BorderLayout.CENTER)

        return panel
    }


    /**
     * Column indices 0 to 2 match the three names defined in McpRegistryTableModel. Renderers are
     * set per column, so reordering the model's columns would mismatch them.
     */
    private fun setupTable() {
        table.selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        table.showGrid = true
        table.gridColor = JBColor.border()

        val columnModel = table.columnModel
        // The preferred widths add up to 800 of the dialog's 900 pixels, and JBTable distributes
        // any remaining space.
        columnModel.getColumn(0).apply { // Name
            preferredWidth = 200
        }
        columnModel.getColumn(1).apply { // Description
            preferredWidth = 400
        }
        columnModel.getColumn(2).apply { // Actions
            preferredWidth = 200
        }

        // Apply left alignment to Name and Description column cells
        val leftAlignedRenderer = DefaultTableCellRenderer().apply {
            horizontalAlignment = SwingConstants.LEFT
        }
        columnModel.getColumn(0).cellRenderer = leftAlignedRenderer // Name
        columnModel.getColumn(1).cellRenderer = leftAlignedRenderer // Description

        // Apply left alignment to Name and Description column headers
        val leftAlignedHeaderRenderer = DefaultTableCellRenderer().apply {
            horizontalAlignment = SwingConstants.LEFT
            // Derives a bold version of the renderer's default font, so only the Name and
            // Description headers appear bold and left-aligned.
            font = font.deriveFont(java.awt.Font.BOLD)
        }
        columnModel.getColumn(0).headerRenderer = leftAlignedHeaderRenderer // Name
        columnModel.getColumn(1).headerRenderer = leftAlignedHeaderRenderer // Description

        // The renderer only paints buttons. Clicks reach the editor because isCellEditable returns
        // true for column 2, and the editor's buttons then run the real actions.
        columnModel.getColumn(2).apply {
            cellRenderer = ActionButtonRenderer()
            cellEditor = ActionButtonEditor()
        }
    }

    /**
     * Triggers loadMoreData when the user scrolls downward past 85% of the table's height.
     * Viewport change events fire for scrolling as well as resizing and content growth.
     */
    private fun setupInfiniteScrollForScrollPane(scrollPane: JBScrollPane) {
        // Registration is deferred to a later EDT turn, after the dialog has been laid out.
        ApplicationManager.getApplication().invokeLater {
            val viewport = scrollPane.viewport
            // These locals are captured by the listener closure and live as long as it does,
            // tracking the last seen scroll offset between events.
            var lastScrollPosition = 0
            var isInitialized = false
            
            viewport.addChangeListener {
                val visibleRect = viewport.viewRect
                val viewSize = viewport.viewSize
                
                // Wait for proper initialization before processing scroll events
                if (!isInitialized) {
                    // Events are ignored until the content is over 200 pixels tall and the visible
                    // area over 100. The empty or still-sizing table then cannot look "scrolled to
                    // the bottom" and fire a fetch on its own.
                    if (viewSize.height > 200 && visibleRect.height > 100) {
                        lastScrollPosition = visibleRect.y
                        isInitialized = true
                    }
                    return@addChangeListener
                }
                
                // Only trigger pagination if scrolling downward
                val currentScrollPosition = visibleRect.y
                // When there is no movement or the view scrolls upward, as happens on resizes or
                // when rows are replaced, the position is recorded and nothing is fetched.
                if (currentScrollPosition <= lastScrollPosition) {
                    lastScrollPosition = currentScrollPosition
                    return@addChangeListener
                }
                
                lastScrollPosition = currentScrollPosition
                
                // Validate viewport dimensions
                if (viewSize.height <= 0 || visibleRect.height <= 0) {
                    return@addChangeListener
                }
                
                // Load more once the visible bottom passes 85% of the content height
                val bottomPosition = visibleRect.y + visibleRect.height
                // With content 1000 pixels tall, the threshold is 850. A view 300 pixels tall at
                // y=560 reaches 860 and loads more, while the same view at y=540 reaches 840 and
                // does not.
                val scrollThreshold = viewSize.height * 0.85
                
                // The flags are read here on the EDT. loadMoreData checks them again, so a burst
                // of change events starts one fetch.
                if (bottomPosition >= scrollThreshold && hasMoreData && !isLoadingMore) {
                    loadMoreData()
                }
            }
        }
    }

    /**
     * Starts a search from scratch. It resets paging, bumps the generation, empties the table and
     * shows the loading card, then fetches the first page in the background.
     */
    private fun loadRegistry() {
        showLoadingState()

        val query = searchField.text.trim()
        currentQuery = query
        currentCursor = null
        hasMoreData = true
        isLoadingMore = false
        progressBar.isVisible = false
        // The new value is captured here, so callbacks from any earlier search or page fetch find
        // a mismatch and back off.
        val generation = ++loadGeneration
        // The rows are cleared at once, so the table never shows results from the previous query
        // mixed with the new one.
        tableModel.clearItems()

        // Run async operations in background coroutine and execute UI updates on EDT
        backgroundScope.launch {
            try {
                // Requests the first page with a null cursor. The installed-server scan is started
                // only after this call succeeds, so a failed search leaves the previous install
                // set in place.
                val response = registryService.searchMcpServersFromRegistry(
                    query = query,
                    limit = pageSize,
                    cursor = currentCursor
                )
                
                // Load installed servers in background
                loadInstalledServersInBackground()

                // Execute UI operations on EDT
                runInEdt {
                    // A newer loadRegistry call has started since this one; its results own the
                    // table.
                    if (generation != loadGeneration) return@runInEdt
                    // Update table with results
                    tableModel.updateItems(response.servers)
                    
                    // Update pagination info from metadata
                    currentCursor = response.metadata?.nextCursor
                    // For example, a nextCursor of "c2" keeps paging on, while a null or empty
                    // cursor marks this as the last page.
                    hasMoreData = !currentCursor.isNullOrEmpty()

                    // The table card is shown before the automatic fill check, so the viewport has
                    // real dimensions to measure.
                    showTableState()
                    
                    // Auto-load more data if viewport is too large for the current content
                    autoLoadIfInsufficientContent()
                }

            } catch (e: Exception) {
                // Execute error UI updates on EDT
                runInEdt {
                    if (generation != loadGeneration) return@runInEdt
                    // A missing registry URL is detected by this message text and shows the
                    // configure card instead of the error text. Any other wording falls through to
                    // the generic error.
                    if (e.message?.contains("MCP Registry URL is not configured") == true) {
                        showConfigurationNeededState()
                    } else {
                        // Show inline error panel instead of popup notification
                        val errorMessage = "Failed to load MCP registry: ${e.cause?.cause?.message ?: e.message}"
                        // The text comes from the cause's cause message when that chain exists,
                        // and otherwise from the top-level exception message.
                        showErrorState(errorMessage)
                    }
                }
            }
        }
    }

    /**
     * Fetches the next page for the current query and cursor, appends it, and shows the thin
     * progress bar while the fetch is pending.
     */
    private fun loadMoreData() {
        if (isLoadingMore || !hasMoreData) return
        
        isLoadingMore = true
        
        // Show progress bar and start loading
        progressBar.isIndeterminate = true
        progressBar.isVisible = true
        // The generation is captured at launch, so a search started meanwhile makes this page's
        // result be discarded.
        val generation = loadGeneration
        
        backgroundScope.launch {
            try {
                val response = registryService.searchMcpServersFromRegistry(
                    query = currentQuery,
                    limit = pageSize,
                    cursor = currentCursor
                )
                
                runInEdt {
                    // The flags are not reset on this path because loadRegistry already set
                    // isLoadingMore false and hid the progress bar for the newer search.
                    if (generation != loadGeneration) return@runInEdt
                    // An empty page adds no rows, but its cursor is still applied below, which can
                    // end paging.
                    if (response.servers.isNotEmpty()) {
                        tableModel.addItems(response.servers)
                    }
                    
                    // Update pagination info from metadata
                    currentCursor = response.metadata?.nextCursor
                    // For example, a nextCursor of "c3" keeps paging on, while a null or empty
                    // cursor marks this as the last page.
                    hasMoreData = !currentCursor.isNullOrEmpty()
                    
                    // Reset loading state and stop progress bar
                    isLoadingMore = false
                    progressBar.isVisible = false
                }
                
            } catch (e: Exception) {
                runInEdt {
                    // On failure the cursor and hasMoreData are left unchanged, so the next
                    // downward scroll past the threshold retries the same page.
                    if (generation != loadGeneration) return@runInEdt
                    isLoadingMore = false
                    progressBar.isVisible = false
                }
            }
        }
    }
    
    /**
     * Handles the case where the rows are shorter than the viewport: no scrollbar appears, so no
     * scroll event could ever reach the 85% threshold.
     */
    private fun autoLoadIfInsufficientContent() {
        // This runs on a later EDT turn, after the table has taken its new rows into account.
        ApplicationManager.getApplication().invokeLater {
            // Only check if we have more data to load
            if (!hasMoreData || isLoadingMore) return@invokeLater
            
            val viewport = tableScrollPane.viewport
            // Validating forces layout, so viewSize reflects rows just added instead of the
            // previous height.
            if (!viewport.isValid) {
                viewport.validate()
            }
            
            val visibleRect = viewport.viewRect
            val viewSize = viewport.viewSize
            
            // If viewport is taller than content, automatically load more data
            if (visibleRect.height > 0 && viewSize.height > 0 && viewSize.height <= visibleRect.height) {
                // For example, with a 450-pixel viewport and 400 pixels of rows, 400 <= 450 and
                // another page is fetched.
                loadMoreDataAutomatically()
            }
        }
    }
    
    /**
     * Works like loadMoreData but shows no progress bar, and after each page it checks the
     * viewport again. It keeps fetching pages of pageSize until the rows overflow the viewport,
     * the cursor runs out, or a fetch fails.
     */
    private fun loadMoreDataAutomatically() {
        if (isLoadingMore || !hasMoreData) return
        val generation = loadGeneration
        
        isLoadingMore = true
        
        backgroundScope.launch {
            try {
                val response = registryService.searchMcpServersFromRegistry(
                    query = currentQuery,
                    limit = pageSize,
                    cursor = currentCursor
                )
                
                runInEdt {
                    if (generation != loadGeneration) return@runInEdt
                    if (response.servers.isNotEmpty()) {
                        tableModel.addItems(response.servers)
                    }
                    
                    // Update pagination info from metadata
                    currentCursor = response.metadata?.nextCursor
                    hasMoreData = !currentCursor.isNullOrEmpty()
                    
                    // Reset loading state
                    isLoadingMore = false
                    
                    // Check again if we still need more content
                    if (hasMoreData) {
                        // This chains the next check. It stops once the content is taller than the
                        // viewport or hasMoreData becomes false.
                        autoLoadIfInsufficientContent()
                    }
                }
                
            } catch (e: Exception) {
                runInEdt {
                    if (generation != loadGeneration) return@runInEdt
                    // A failure ends the automatic chain. hasMoreData stays true, so scrolling can
                    // still request the same cursor later.
                    isLoadingMore = false
                }
            }
        }
    }
    
    /**
     * Each show*State method calls revalidate and repaint after switching cards, so the newly
     * chosen card is laid out and drawn immediately.
     */
    private fun showLoadingState() {
        cardLayout.show(centerPanel, "loading")
        centerPanel.revalidate()
        centerPanel.repaint()
    }

    private fun showTableState() {
        cardLayout.show(centerPanel, "table")
        centerPanel.revalidate()
        centerPanel.repaint()
    }
    
    private fun showErrorState(message: String) {
        // The message is wrapped in HTML so that a JLabel wraps and centers it. Newlines are
        // turned into <br>, since HTML rendering would otherwise fold them into spaces.
        val htmlMessage = "<html><div style='text-align: center; padding: 20px;'>${message.replace("\n", "<br>")}</div></html>"
        errorLabel.text = htmlMessage
        errorLabel.foreground = JBColor.RED
        cardLayout.show(centerPanel, "error")
        centerPanel.revalidate()
        centerPanel.repaint()
    }
    
    /**
     * Builds a new panel with a button that opens the MCP settings, registers it as the "config"
     * card, and shows it.
     */
    private fun showConfigurationNeededState() {
        val configPanel = JPanel()
        configPanel.layout = BoxLayout(configPanel, BoxLayout.Y_AXIS)
        configPanel.border = JBUI.Borders.empty(50)
        
        val configButton = JButton("Configure MCP Registry URL")
        configButton.preferredSize = Dimension(200, 35)
        configButton.alignmentX = JComponent.CENTER_ALIGNMENT
        // This button does not reload the listing; the hint label below tells the user to press
        // Refresh afterwards.
        configButton.addActionListener {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, McpConfigurable::class.java)
        }
        
        // Add components with proper spacing (no title label)
        configPanel.add(Box.createVerticalGlue())
        configPanel.add(configButton)
        configPanel.add(Box.createVerticalStrut(10))
        
        val hintLabel = JBLabel("Once configured, click 'Refresh' button to browse available MCP servers.")
        hintLabel.foreground = com.intellij.ui.JBColor.GRAY
        hintLabel.alignmentX = JComponent.CENTER_ALIGNMENT
        hintLabel.font = hintLabel.font.deriveFont(java.awt.Font.PLAIN, 12f)
        
        configPanel.add(hintLabel)
        configPanel.add(Box.createVerticalGlue())
        
        centerPanel.add(configPanel, "config")
        
        cardLayout.show(centerPanel, "config")
        centerPanel.revalidate()
        centerPanel.repaint()
    }

    /**
     * Adds the server to the MCP configuration under item.name in a cancellable background task.
     * It uses the chosen option's config, or a configuration built from the item when no option is
     * given.
     */
    private fun installMcpServer(item: McpRegistryServerDetail, installationOption: InstallationOption? = null) {
        val progressManager = ProgressManager.getInstance()

        // The task body runs off the EDT, so configuration reads and writes do not block the UI.
        // Its UI work is posted back through runInEdt.
        progressManager.run(object :
            com.intellij.openapi.progress.Task.Backgroundable(project, "Installing MCP Server", true) {
            override fun run(indicator: ProgressIndicator) {
                indicator.text = "Installing MCP Server '${item.name}'..."
                indicator.isIndeterminate = true

                try {
                    // Create server configuration
                    val serverConfig = installationOption?.config
                        ?: registryService.createServerConfiguration(item)

                    // Read current configuration
                    val currentConfig = configService.getConfigurationContent()
                    // When the configuration is invalid or blank, a fresh object with an empty
                    // "servers" object is used instead, so the add below has a target.
                    val configJson = if (currentConfig.isValid && currentConfig.content.isNotBlank()) {
                        gson.fromJson(currentConfig.content, JsonObject::class.java)
                    } else {
                        JsonObject().apply {
                            add("servers", JsonObject())
                        }
                    }

                    // Add the new server
                    val servers = configJson.getAsJsonObject("servers")
                    // Gson's JsonObject.add replaces an existing member with the same name, so
                    // installing a second server with the same name overwrites the first.
                    servers.add(item.name, serverConfig)

                    // Save the configuration
                    val updatedContent = gson.toJson(configJson)
                    // The entire updated JSON document is written back, not just the new server
                    // entry.
                    configService.saveConfiguration(updatedContent)

                    // Add to installed servers tracking with registry info
                    val registryUrl = registryService.getRegistryUrl()
                    val serverId = McpRegistryService.getServerId(item)
                    if (serverId != null) {
                        val installedKey = createRegistryServerKey(registryUrl, serverId)
                        // A new set is built and assigned rather than mutated. Because the field
                        // is volatile, the EDT renderer sees either the old set or the new one as
                        // a whole.
                        installedServers = installedServers + installedKey
                    }

                    // Execute UI updates on EDT
                    runInEdt {
                        // Show success notification
                        if (project != null) {
                            // Without a project, no notification is shown. The table refresh below
                            // still runs, so the row repaints with Uninstall.
                            CopilotNotificationUtils.showInfo(
                                project,
                                "MCP Server '${item.name}' has been installed successfully!",
                                "Installation Complete"
                            )
                        }

                        // Refresh the table to update button states
                        tableModel.fireTableDataChanged()
                    }

                } catch (e: Exception) {
                    // Execute error UI updates on EDT
                    runInEdt {
                        // Show error notification
                        if (project != null) {
                            CopilotNotificationUtils.showError(
                                project,
                                "Failed to install MCP Server '${item.name}': ${e.message}",
                                "Installation Failed"
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * Removes the server entry keyed by item.name from the configuration in a cancellable
     * background task, then drops its install key and repaints the table.
     */
    private fun uninstallMcpServer(item: McpRegistryServerDetail) {
        val progressManager = ProgressManager.getInstance()

        progressManager.run(object :
            com.intellij.openapi.progress.Task.Backgroundable(project, "Uninstalling MCP Server", true) {
            override fun run(indicator: ProgressIndicator) {
                indicator.text = "Uninstalling MCP Server '${item.name}'..."
                indicator.isIndeterminate = true

                try {
                    // Read current configuration
                    val currentConfig = configService.getConfigurationContent()
                    if (!currentConfig.isValid || currentConfig.content.isBlank()) {
                        // An unreadable or empty configuration ends the task silently, with no
                        // notification.
                        return
                    }

                    val configJson = gson.fromJson(currentConfig.content, JsonObject::class.java)
                    val servers = configJson.getAsJsonObject("servers")

                    // Matching is by item.name, the same key installMcpServer writes under. If no
                    // entry has that name, nothing is saved and no notification appears.
                    if (servers != null && servers.has(item.name)) {
                        // Remove the server
                        servers.remove(item.name)

                        // Save the updated configuration
                        val updatedContent = gson.toJson(configJson)
                        configService.saveConfiguration(updatedContent)

                        // Remove from installed servers tracking
                        val registryUrl = registryService.getRegistryUrl()
                        val serverId = McpRegistryService.getServerId(item)
                        if (serverId != null) {
                            val installedKey = createRegistryServerKey(registryUrl, serverId)
                            // As on install, a new set is assigned, so EDT readers never see a
                            // partial change.
                            installedServers = installedServers - installedKey
                        }

                        // Execute UI updates on EDT
                        runInEdt {
                            // Show success notification
                            if (project != null) {
                                CopilotNotificationUtils.showInfo(
                                    project,
                                    "MCP Server '${item.name}' has been uninstalled successfully!",
                                    "Uninstall Complete"
                                )
                            }

                            // Refresh the table to update button states
                            tableModel.fireTableDataChanged()
                        }
                    }

                } catch (e: Exception) {
                    // Execute error UI updates on EDT
                    runInEdt {
                        // Show error notification
                        if (project != null) {
                            CopilotNotificationUtils.showError(
                                project,
                                "Failed to uninstall MCP Server '${item.name}': ${e.message}",
                                "Uninstall Failed"
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * Rebuilds installedServers from the server configuration file and repaints the table. It is
     * called from loadRegistry's coroutine after the first page of each successful search.
     */
    private fun loadInstalledServersInBackground() {
        if (isLoadingInstalledServers) {
            return // Already loading, skip to avoid concurrent requests
        }

        isLoadingInstalledServers = true
        backgroundScope.launch {
            try {
                val registryUrl = registryService.getRegistryUrl()

                // Read configuration from file
                val currentConfig = configService.getMcpServersConfigurationFromFile()
                // Each top-level entry of this file's JSON is treated as a server object. Only
                // entries carrying x-metadata.registry.serverId count as installed from the
                // registry.
                val installedRegistryServers = mutableSetOf<String>()

                if (currentConfig.isValid && currentConfig.content.isNotBlank()) {
                    val configJson = gson.fromJson(currentConfig.content, JsonObject::class.java)

                    configJson?.entrySet()?.forEach { (_, serverConfig) ->
                        val serverJson = serverConfig.asJsonObject
                        // asJsonObject throws for a non-object value. The exception lands in the
                        // catch below, and the previous installed set is kept.
                        val metadata = serverJson.getAsJsonObject("x-metadata")
                        val registryInfo = metadata?.getAsJsonObject("registry")

                        val registryServerId = registryInfo?.get("serverId")?.asString
                        val registryUrlFromConfig = registryInfo?.get("url")?.asString

                        // Only servers recorded with the same registry URL as the current one
                        // count. For example, with current URL "R", an entry from "Q" is ignored
                        // even if its serverId matches a listed row.
                        if (registryServerId != null && registryUrlFromConfig == registryUrl) {
                            val uniqueKey = createRegistryServerKey(registryUrlFromConfig, registryServerId)
                            installedRegistryServers.add(uniqueKey)
                        }
                    }
                }

                // Update installed servers set
                installedServers = installedRegistryServers

                // Refresh table on UI thread
                runInEdt {
                    // The set assigned above replaced the previous one entirely, including keys
                    // that installMcpServer added. The repaint lets the Actions column reflect the
                    // file's state.
                    tableModel.fireTableDataChanged()
                }
            } catch (e: Exception) {
                // Keep the previously known installed servers on failure
            } finally {
                // This runs in finally, so a failed scan does not block later scans.
                isLoadingInstalledServers = false
            }
        }
    }

    /**
     * Rows whose server ID cannot be derived count as not installed, so they get an Install
     * button.
     */
    private fun isServerInstalled(item: McpRegistryServerDetail): Boolean {
        // Check if server is installed in configuration file only
        val registryUrl = registryService.getRegistryUrl()
        val serverId = McpRegistryService.getServerId(item) ?: return false
        val registryKey = createRegistryServerKey(registryUrl, serverId)
        return installedServers.contains(registryKey)
    }

    /**
     * Cancelling the scope stops pending fetches and the installed-server scan, so their runInEdt
     * callbacks do not touch a disposed dialog. The backgroundable install and uninstall tasks are
     * not part of this scope.
     */
    override fun dispose() {
        // Cancel all background coroutines when dialog is disposed
        backgroundScope.cancel()
        super.dispose()
    }

    /**
     * Only the OK button is shown. Since the dialog is non-modal, it serves purely to close it.
     */
    override fun createActions(): Array<Action> {
        return arrayOf(okAction)
    }

    /**
     * Shows the server details dialog, offering installation when the server is not installed yet
     */
    private fun showEnhancedDetailsDialog(item: McpRegistryServerDetail) {
        // Passes an install callback only when the server is not installed yet; installed servers
        // get null. The callback forwards the chosen option to installMcpServer.
        try {
            val detailsDialog = McpServerDetailsDialog(
                project = project,
                server = item,
                onInstallCallback = if (!isServerInstalled(item)) {
                    { installationOption -> installMcpServer(item, installationOption) }
                } else null
            )

            detailsDialog.show()
        } catch (e: Exception) {
            if (project != null) {
                CopilotNotificationUtils.showError(
                    project,
                    "Failed to show server details for '${item.name}': ${e.message}",
                    "Details Display Failed"
                )
            }
        }
    }

    /**
     * Holds the current rows as an immutable list that is replaced, not edited, and fires a full
     * data change for every update.
     */
    inner class McpRegistryTableModel : AbstractTableModel() {
        private val columnNames = arrayOf("Name", "Description", "Actions")
        private var items: List<McpRegistryServerDetail> = emptyList()

        fun updateItems(newItems: List<McpRegistryServerDetail>) {
            items = newItems
            fireTableDataChanged()
        }
        
        /**
         * The current rows are copied and extended into a new list, then that list replaces items.
         */
        fun addItems(newItems: List<McpRegistryServerDetail>) {
            val currentItems = items.toMutableList()
            currentItems.addAll(newItems)
            items = currentItems
            fireTableDataChanged()
        }
        
        fun clearItems() {
            items = emptyList()
            fireTableDataChanged()
        }

        override fun getRowCount(): Int = items.size

        override fun getColumnCount(): Int = columnNames.size

        override fun getColumnName(column: Int): String = columnNames[column]

        /**
         * Column 2 returns the whole item so that the action renderer and editor can cast the
         * value and find the server behind the row.
         */
        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            val item = items[rowIndex]
            return when (columnIndex) {
                0 -> item.name
                1 -> item.description
                2 -> item // Return the item itself for action buttons
                else -> ""
            }
        }

        /**
         * Making column 2 editable is what lets the editor's live buttons receive clicks. The
         * other columns stay read-only.
         */
        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean {
            return columnIndex == 2 // Only Actions column is editable (for buttons)
        }
    }

    /**
     * Paints the Actions cell on each render call with display-only buttons. It shows Uninstall
     * for installed servers; otherwise it shows an Install option button whose dropdown arrow
     * appears when the registry reports several installation options.
     */
    inner class ActionButtonRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int
        ): Component {
            // This cast relies on getValueAt returning the item for column 2, the only column
            // using this renderer.
            val item = value as McpRegistryServerDetail
            val panel = JPanel(FlowLayout(FlowLayout.CENTER, 2, 2))

            // Details button
            val detailsButton = JButton("Details")
            detailsButton.preferredSize = Dimension(80, 25)
            panel.add(detailsButton)

            // Install/Uninstall option button or just uninstall button
            if (isServerInstalled(item)) {
                val uninstallButton = JButton("Uninstall")
                uninstallButton.preferredSize = Dimension(90, 25)
                panel.add(uninstallButton)
            } else {
                val hasMultipleOptions = registryService.hasMultipleInstallationOptions(item)
                val mainAction = RendererMainAction()
                val optionButton = if (hasMultipleOptions) {
                    // Use placeholder action for rendering (no actual actions, just arrow)
                    val placeholderAction = PlaceholderAction()
                    // The placeholder action exists only to make JBOptionButton draw its dropdown
                    // arrow. The real option list is built in ActionButtonEditor.
                    JBOptionButton(mainAction, arrayOf(placeholderAction))
                } else {
                    // Single option, just show install button without arrow
                    JBOptionButton(mainAction, emptyArray())
                }
                optionButton.preferredSize = Dimension(90, 25)
                panel.add(optionButton)
            }

            return panel
        }
    }
    
    // Simple renderer version of MainAction that does nothing
    private class RendererMainAction : AbstractAction("Install") {
        override fun actionPerformed(e: java.awt.event.ActionEvent?) {
            // Do nothing in renderer
        }
    }
    
    // Placeholder action for renderer to show arrow without actual functionality
    private class PlaceholderAction : AbstractAction("") {
        override fun actionPerformed(e: java.awt.event.ActionEvent?) {
            // Do nothing in renderer
        }
    }

    /**
     * Supplies the clickable version of the Actions cell. Every button runs its action and then
     * calls stopCellEditing, which ends editing so the cell goes back to the renderer and shows
     * the new state after the table refresh.
     */
    inner class ActionButtonEditor : AbstractCellEditor(), javax.swing.table.TableCellEditor {
        private val panel = JPanel(FlowLayout(FlowLayout.CENTER, 2, 2))
        private var currentItem: McpRegistryServerDetail? = null

        override fun getTableCellEditorComponent(
            table: JTable?, value: Any?, isSelected: Boolean, row: Int, column: Int
        ): Component {
            currentItem = value as McpRegistryServerDetail
            // One panel is reused for each edit session and cleared first, so buttons from a
            // previous row do not accumulate.
            panel.removeAll()

            // Details button
            val detailsButton = JButton("Details")
            detailsButton.preferredSize = Dimension(80, 25)
            detailsButton.addActionListener {
                // The details dialog is shown before editing stops, and its install callback
                // targets this row's item.
                showEnhancedDetailsDialog(currentItem!!)
                stopCellEditing()
            }
            panel.add(detailsButton)

            // Install/Uninstall option button or just uninstall button
            if (isServerInstalled(currentItem!!)) {
                val uninstallButton = JButton("Uninstall")
                uninstallButton.preferredSize = Dimension(90, 25)
                uninstallButton.addActionListener {
                    uninstallMcpServer(currentItem!!)
                    stopCellEditing()
                }
                panel.add(uninstallButton)
            } else {
                // Create install option button
                val installationOptions = registryService.getAllInstallationOptions(currentItem!!)
                // The main Install button uses the first installation option. With no options,
                // firstOrNull gives null, and installMcpServer then builds the configuration from
                // the item itself.
                val mainAction = object : AbstractAction("Install") {
                    override fun actionPerformed(e: java.awt.event.ActionEvent?) {
                        // Install using the default (first) installation option
                        installMcpServer(currentItem!!, installationOptions.firstOrNull())
                        stopCellEditing()
                    }
                }

                // With two or more options, each one becomes a dropdown action labelled by its
                // displayName. With one or none, the button has no arrow.
                val optionButton = if (installationOptions.size > 1) {
                    val optionActions = installationOptions.map<InstallationOption, Action> { option ->
                        object : AbstractAction(option.displayName) {
                            override fun actionPerformed(e: java.awt.event.ActionEvent?) {
                                installMcpServer(currentItem!!, option)
                                stopCellEditing()
                            }
                        }
                    }.toTypedArray()
                    JBOptionButton(mainAction, optionActions)
                } else {
                    // Single option, just show install button without arrow
                    JBOptionButton(mainAction, emptyArray())
                }

                optionButton.preferredSize = Dimension(90, 25)
                panel.add(optionButton)
            }

            return panel
        }

        /**
         * AbstractTableModel's default setValueAt does nothing, so the item returned here is not
         * stored back into the table.
         */
        override fun getCellEditorValue(): Any? = currentItem
    }

}
