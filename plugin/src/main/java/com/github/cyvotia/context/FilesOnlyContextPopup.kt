/*
 * Shows a popup above a component that lists searchable context entries: file results, matching
 * directories, tool results and, for an empty query, an action that adds all open files. The
 * user's pick is passed to callbacks. show builds the outer panel, fills it through showMainList
 * and createMainListComponent, then creates and positions the popup. Each query change cancels the
 * previous background search, runs the lookups on the IO dispatcher and rebuilds the shared list
 * model on the EDT. Mouse clicks, keyboard keys and the public highlight and select methods all
 * route picks through handleMainListSelection, which closes the popup once a pick is handled.
 */
package com.github.cyvotia.context

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.input.ContextItem
import com.github.cyvotia.context.action.AddAllOpenFiles
import com.github.cyvotia.context.group.Action
import com.github.cyvotia.context.group.Files
import com.github.cyvotia.context.group.Tools
import com.github.cyvotia.context.utils.KeyboardNavigator
import com.github.cyvotia.context.utils.SearchBar
import com.github.cyvotia.services.FileSearchService
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.IconButton
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Popup for selecting files, folders or tools as context
 */
class FilesOnlyContextPopup(
    private val project: Project,
    private val onItemSelected: (ContextItem) -> Unit = {},
    private val onActionSelected: (Action) -> Unit = {},
    allowDuplicates: Boolean = false
) {
    // Null until show builds the popup; close sets it back to null.
    private var popup: JBPopup? = null
    private var mainPanel: JPanel? = null
    private var currentComponent: JComponent? = null

    private val minPopupSize = Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT)
    private val fileGroup = Files(project, allowDuplicates)
    private val mcpToolsGroup = Tools(project, allowDuplicates)
    // Holds only the latest search; both searchFiles and close cancel it before anything else.
    private var currentSearchJob: kotlinx.coroutines.Job? = null
    private val addAllOpenFilesAction = AddAllOpenFiles(project)

    // If the anchor is hidden or has zero size, nothing is built and any earlier popup reference
    // is left as it was.
    fun show(relativeTo: JComponent) {
        // Ensure component is visible before showing popup
        if (!relativeTo.isShowing || relativeTo.width <= 0 || relativeTo.height <= 0) {
            // Component is not ready
            return
        }

        // Must be created before showMainList, because setContent only adds content when mainPanel
        // is non-null.
        mainPanel = JPanel(BorderLayout())
        showMainList()

        popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(mainPanel!!, null)
            .setTitle(POPUP_TITLE)
            .setResizable(true)
            .setMovable(false)
            .setRequestFocus(true)
            .setCancelOnClickOutside(true)
            .setCancelOnOtherWindowOpen(true)
            .setMinSize(minPopupSize)
            .setCancelKeyEnabled(true)
            .setCancelButton(IconButton("Close", AllIcons.Actions.Close))
            .createPopup()

        val showPoint = calculatePopupLocation(relativeTo)
        popup?.show(showPoint)
    }

    // False after close, because close nulls popup; also false for a popup that exists but is
    // disposed.
    fun isVisible(): Boolean = popup?.isVisible == true && popup?.isDisposed == false

    fun close() {
        // Stops any background search still running for this popup.
        currentSearchJob?.cancel()
        popup?.cancel()
        popup = null
    }

    // Positions the popup relative to the anchor's inner corner, raised by the minimum popup
    // height so that it opens above the anchor.
    private fun calculatePopupLocation(relativeTo: JComponent): RelativePoint {
        val topOffset: Int = if (relativeTo.border != null) {
            relativeTo.border.getBorderInsets(relativeTo).top
        } else 0
        val leftOffset: Int = if (relativeTo.border != null) {
            relativeTo.border.getBorderInsets(relativeTo).left
        } else 0
        // With a top inset of 2 and left inset of 3, the point is (3, -298): 300 pixels above the
        // inner top edge.
        return RelativePoint(relativeTo, Point(leftOffset, -minPopupSize.height + topOffset))
    }

    private fun showMainList() {
        val mainComponent = createMainListComponent()
        setContent(mainComponent)
    }

    // Replaced each time createMainListComponent runs; the search update and the highlight and
    // select methods read it.
    private var list: JBList<Any>? = null

    private fun createMainListComponent(): JComponent {
        val panel = JPanel(BorderLayout())

        // Create list model and list
        val listModel = DefaultListModel<Any>()
        val jbList = JBList(listModel).apply {
            cellRenderer = LookupItemRenderer()
            selectionMode = ListSelectionModel.SINGLE_SELECTION // Single selection
            border = JBUI.Borders.empty(4)
            }

        // Store reference
        list = jbList

        // Create search bar
        val searchBar = SearchBar("Search files or tools...")
        // The returned field is the one that gets the shared key adapter and focus traversal
        // below.
        val searchField = searchBar.setupListNavigation(jbList)

        // Add components to panel
        panel.add(searchBar.panel, BorderLayout.NORTH)

        // Setup search listener
        searchBar.setListener { query -> searchFiles(query, listModel, searchBar) }

        // Setup keyboard navigation
        val keyAdapter = KeyboardNavigator.createSearchListNavigationAdapter(
            jbList, searchField
        ) { selectedList -> handleMainListSelection(selectedList.selectedValue) }
        // The same adapter goes on the list, the field and the panel, so Enter from any of them
        // reaches handleMainListSelection.
        jbList.addKeyListener(keyAdapter)
        searchField.addKeyListener(keyAdapter)
        panel.addKeyListener(keyAdapter)
        // Needed for the panel itself to take focus and receive its key listener's events.
        panel.isFocusable = true

        // Setup focus traversal
        KeyboardNavigator.setupFocusTraversal(panel, listOf(searchField, jbList))

        // Mouse handling
        jbList.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // A click that leaves nothing selected is ignored; otherwise a single click
                // commits the selection.
                val selectedValue = jbList.selectedValue ?: return
                handleMainListSelection(selectedValue)
            }
        })

        // Add scroll pane
        panel.add(JBScrollPane(jbList).apply { this.border = BorderFactory.createEmptyBorder() }, BorderLayout.CENTER)

        // Initial search
        searchFiles("", listModel, searchBar)

        // Select first item if available
        // This ensures we have a selected item for keyboard navigation
        if (listModel.size > 0) {
            // searchFiles fills the model asynchronously, and its EDT update also selects the
            // first row, so this covers only rows already present.
            jbList.selectedIndex = 0
        }

        // Focus search bar
        SwingUtilities.invokeLater {
            // Deferred so that focus is requested after the panel has been placed into the popup.
            searchBar.requestFocus()
        }

        return panel
    }

    /**
     * Search for files and update the list model
     */
    private fun searchFiles(query: String, listModel: DefaultListModel<Any>, searchBar: SearchBar) {
        // Cancel previous search job
        currentSearchJob?.cancel()

        // Launch search in background
        val coroutineScope = CopilotPluginService.getCoroutineScope(project)
        // When no coroutine scope is returned, no search runs and the list keeps its old contents.
        currentSearchJob = coroutineScope?.launch(Dispatchers.IO) {
            // Use Files manager for file searching
            val fileResults = fileGroup.search(query)

            // Search MCP tools
            val mcpTools = try {
                // A failing tool search just yields no tools; file and directory lookups are not
                // guarded, so an exception there ends the job without refreshing the list.
                mcpToolsGroup.search(query)
            } catch (e: Exception) {
                emptyList()
            }

            // Get directory matches when query is non-empty
            val directoryResults = if (query.isBlank()) {
                emptyList()
            } else {
                // Capped at 15 directories, skipping the file group's excluded URIs, then kept
                // only if the name contains the query ignoring case: query "src" keeps "MySrc".
                FileSearchService.getInstance(project)
                    .searchDirectories(query, maxResults = 15, excludedFiles = fileGroup.excludedUris)
                    .filter { it.name.contains(query, ignoreCase = true) }
            }

            // Update UI on EDT
            withContext(Dispatchers.EDT) {
                // Rebuilt in a fixed order: the open-files action (blank query only), then files,
                // directories and tools.
                listModel.clear()
                if (query.isBlank()) {
                    listModel.addElement(addAllOpenFilesAction)
                }
                fileResults.forEach { listModel.addElement(it) }
                directoryResults.forEach { listModel.addElement(it) }
                mcpTools.forEach { listModel.addElement(it) }
                if (listModel.size > 0) {
                    // Uses the field rather than the local list, so it always targets the list
                    // currently held.
                    list?.selectedIndex = 0
                }
            }
        }
    }

    // LookupItems are offered to the file group first and then to the tool group. isHandled is set
    // only inside a group's callback, so the popup stays open if neither group accepts the item.
    // Actions run the callback before their own handleSelection, then close. Other values are
    // ignored.
    private fun handleMainListSelection(selectedValue: Any?) {
        when (selectedValue) {
            is LookupItem -> {
                var isHandled = false

                // Try Files group first
                fileGroup.handleSelection(selectedValue) { contextItem ->
                    onItemSelected(contextItem)
                    isHandled = true
                }

                // Try MCP tools group if not handled
                if (!isHandled) {
                    mcpToolsGroup.handleSelection(selectedValue) { contextItem ->
                        onItemSelected(contextItem)
                        isHandled = true
                    }
                }

                if (isHandled)
                    close()
            }

            is Action -> {
                onActionSelected(selectedValue)
                selectedValue.handleSelection()
                close()
            }
        }
    }

    // Replaces the panel's whole content; if mainPanel is null the panel is left alone, but
    // currentComponent is still recorded.
    private fun setContent(component: JComponent) {
        mainPanel?.let {
            it.removeAll()
            it.add(component, BorderLayout.CENTER)
            it.revalidate()
            it.repaint()
        }
        currentComponent = component
    }
    // Responsible for highlighting the previous item in the list
    // If the current selection is the first item, do nothing
    fun highlightPrevious() {
        list?.let {
            val currentIndex = it.selectedIndex
            // selectedIndex is -1 when nothing is selected, so neither -1 nor 0 moves the
            // selection.
            if (currentIndex > 0) {
                it.selectedIndex = currentIndex - 1
                it.ensureIndexIsVisible(it.selectedIndex)
            }
        }
    }

    // Responsible for highlighting the next item in the list
    // If the current selection is the last item, do nothing
    fun highlightNext() {
        list?.let {
            val currentIndex = it.selectedIndex
            // With no selection (-1) and a non-empty model, this moves to row 0; an empty model
            // gives a bound of -1, so nothing changes.
            if (currentIndex < it.model.size - 1) {
                it.selectedIndex = currentIndex + 1
                it.ensureIndexIsVisible(it.selectedIndex)
            }
        }
    }
    // Responsible for triggering the selection of the currently highlighted item
    fun select() {
        list?.let {
            val selectedValue = it.selectedValue
            // A null selection is ignored, so the popup stays open.
            if (selectedValue != null)
                handleMainListSelection(selectedValue)
        }

    }

    // Companion object for constants
    companion object {
        /**
         * Used as the popup's minimum size; the height also sets the upward offset in
         * calculatePopupLocation.
         */
        const val DEFAULT_WIDTH = 450
        const val DEFAULT_HEIGHT = 300
        const val POPUP_TITLE = "Select File, Folder or Tool"
    }
}
