package com.github.cyvotia.agent.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.context.ContextPopup
import com.github.cyvotia.context.references.components.CurrentFileReferenceComponent
import com.github.cyvotia.context.references.components.ImageReferenceComponent
import com.github.cyvotia.context.references.components.ReferenceComponent
import com.github.cyvotia.context.references.components.ReferenceComponentFactory
import com.github.cyvotia.context.references.components.ReferenceType
import com.github.cyvotia.context.references.components.SelectionReferenceComponent
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.getCurrentEditor
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.iconActionButton
import com.github.cyvotia.util.getSelection
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.getApplication
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.WrapLayout
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * Context panel for agent mode that displays context items added from the "Add Context" popup.
 *
 * The panel constructor accepts an optional [parentCoroutineScope].
 * If not provided, a default scope with SupervisorJob is created internally.
 */
class CopilotAgentContextPanel(
    private val project: Project,
    private val parentCoroutineScope: CoroutineScope? = null,
) : JPanel(WrapLayout(FlowLayout.LEFT, 2, 2)) {

    companion object {
        /** Maximum number of context component rows before the "Show more" button is required */
        private const val MAX_VISIBLE_ROWS = 3
    }

    private val itemComponents = mutableMapOf<ContextItem, JComponent>()
    private var currentFileComponent: CurrentFileReferenceComponent? = null
    private var selectionComponent: JComponent? = null
    private var currentEditor: Editor? = null
    private var listenerDisposable: Disposable? = null

    // Selection listener for automatic editor selection detection
    private val selectionListener = object : SelectionListener {
        override fun selectionChanged(e: SelectionEvent) {
            // The multicaster reports selections from every editor, so only the editor tracked as
            // current is handled.
            if (e.editor == currentEditor) {
                updateSelectionComponent(e.editor)
            }
        }
    }

    // Expand/collapse state: false = collapsed (shows up to MAX_VISIBLE_ROWS rows), true = expanded (shows all)
    private var isExpanded = false
    private var showMoreButton: JComponent? = null
    private var showLessButton: JComponent? = null

    // CopilotAgentInputContextService is the source of truth for context items
    private val contextService = project.service<CopilotAgentInputContextService>()

    // Coroutine scope for collecting context items state.
    // If a parent scope is provided, derive a child scope;
    // otherwise create a standalone scope with SupervisorJob.
    private var coroutineScope: CoroutineScope? = null

    private val addContextAction = object : DumbAwareAction(
        "",
        CopilotBundle.get("copilot.chat.input.context.action.description"),
        CopilotIcons.Attach
    ) {
        // Runs updates on the EDT, since actionPerformed opens a Swing popup anchored to this
        // panel.
        override fun getActionUpdateThread() = ActionUpdateThread.EDT
        override fun actionPerformed(e: AnActionEvent) {
            ContextPopup(project).show(this@CopilotAgentContextPanel)
        }
    }

    private val addContextButton = iconActionButton(
        addContextAction,
        CopilotBundle.get("copilot.chat.input.context.action"),
        CopilotBundle.get("copilot.chat.input.context.action.description")
    ).apply {
        border = BorderFactory.createEmptyBorder(0, 3, 0, 0)
    }

    /**
     * Check if the active file is currently shown as a context item in the panel.
     * Note: Selection components (from selectionComponent) are for editor selections,
     * not for the active file, so we only check currentFileComponent.
     */
    fun isCurrentFileShown(): Boolean = selectionComponent == null && currentFileComponent?.isFileVisible() == true

    /**
     * Check if the current file is also present in [contextItems] (e.g., as a manually-added duplicate).
     * This prevents showing the same file twice in the context panel.
     */
    private fun isCurrentFileDuplicatedInContextItems(): Boolean {
        val currentFile = currentFileComponent?.virtualFile ?: return false
        // ContextItem.from is used to get the uri in the same form the state items use.
        val currentFileUri = ContextItem.from(currentFile).uri
        return contextService.contextItems.value.any { it.uri == currentFileUri }
    }


    init {
        isOpaque = true
        border = BorderFactory.createEmptyBorder()
        background = Style.Colors.InputArea.background
        alignmentX = LEFT_ALIGNMENT

        add(addContextButton, 0)

        updateCurrentFile(project)
        isVisible = true

        // Listen for panel resizing to update visible components when layout changes
        addComponentListener(object : ComponentAdapter() {
            // Resize events arriving while an update is queued are dropped.
            // updateVisibleComponents revalidates, which can resize the panel again, and the flag
            // keeps that from stacking more queued updates.
            private var isUpdating = false
            override fun componentResized(e: ComponentEvent) {
                if (isUpdating) return
                isUpdating = true
                getApplication().invokeLater {
                    updateVisibleComponents()
                    isUpdating = false
                }
            }
        })
    }

    override fun addNotify() {
        super.addNotify()

        // Register the selection listener when the panel is added to container
        listenerDisposable?.let { Disposer.dispose(it) }
        // Parenting to contextService disposes the listener along with the service even if
        // removeNotify never runs. Any earlier disposable is disposed first because addNotify can
        // run again after re-parenting, and the listener would otherwise be registered twice.
        listenerDisposable = Disposer.newDisposable(contextService, "CopilotAgentContextPanel")
        EditorFactory.getInstance().eventMulticaster
            .addSelectionListener(selectionListener, listenerDisposable!!)

        // Start observing context items state
        coroutineScope?.cancel()
        coroutineScope = if (parentCoroutineScope != null) {
            // The new SupervisorJob is a child of the parent's Job, so cancelling this scope in
            // removeNotify leaves the parent running, while cancelling the parent still cancels
            // this scope. The dispatcher and other elements come from the parent context.
            CoroutineScope(parentCoroutineScope.coroutineContext + CoroutineName("copilot.agent.context.panel") + SupervisorJob(parentCoroutineScope.coroutineContext[Job]))
        } else {
            CoroutineScope(Dispatchers.Default + SupervisorJob())
        }
        coroutineScope?.launch {
            // collectLatest cancels a pending EDT sync when a newer set arrives, so only the
            // latest state is applied.
            contextService.contextItems.collectLatest { items ->
                withContext(Dispatchers.EDT) {
                    syncItemsWithState(items)
                }
            }
        }

        // Update current file and selection after listener is registered
        updateCurrentFile(project)
    }

    /**
     * Synchronize UI components with the current state from [CopilotAgentInputContextService].
     * Only updates the UI when there are actual changes (add/remove), preserving existing components.
     * Uses [ReferenceComponentFactory] to centralize ContextItem → UI component mapping.
     */
    internal fun syncItemsWithState(stateItems: Set<ContextItem>) {
        // Build sets of URIs for quick lookup
        val stateItemUris = stateItems.mapTo(HashSet()) { it.uri }
        // The keys are copied because the loop below removes entries from itemComponents while
        // iterating.
        val currentItems = itemComponents.keys.toList()
        val currentItemUris = currentItems.mapTo(HashSet()) { it.uri }

        // Remove components for items that are no longer in state
        val itemsToRemove = currentItems.filterNot { stateItemUris.contains(it.uri) }
        for (item in itemsToRemove) {
            itemComponents.remove(item)?.let { remove(it) }
        }

        // Add components for new items from state
        val itemsToAdd = stateItems.filterNot { currentItemUris.contains(it.uri) }
        for (item in itemsToAdd) {
            val component = ReferenceComponentFactory.create(item, project, ReferenceType.AGENT)
            itemComponents[item] = component
        }

        // Only update visible components when there are actual changes
        if (itemsToRemove.isNotEmpty() || itemsToAdd.isNotEmpty()) {
            // Reset expanded state when all components are removed
            if (stateItems.isEmpty()) {
                isExpanded = false
            }
            updateVisibleComponents()
        }

        // This runs even without adds or removes, because a change in sources alone (e.g. gaining
        // TOKEN) must still update the close button.
        updateCloseButtonVisibility(stateItems)
    }

    /**
     * Update close button visibility based on source (TOKEN items can't be removed).
     */
    private fun updateCloseButtonVisibility(stateItems: Set<ContextItem>) {
        for ((item, component) in itemComponents) {
            // The lookup is by uri because the map key may be an older instance than the one in
            // state.
            val currentItem = stateItems.find { it.uri == item.uri }
            val hasTokenSource = currentItem?.sources?.contains(ContextSource.TOKEN) == true
            (component as? ReferenceComponent<*>)?.setCloseButtonVisible(!hasTokenSource)
        }
    }

    override fun removeNotify() {
        super.removeNotify()
        // Unregister the selection listener when removed from container
        listenerDisposable?.let { Disposer.dispose(it) }
        listenerDisposable = null
        // Stop observing context items state
        coroutineScope?.cancel()
        coroutineScope = null
    }

    /**
     * Update reference components with model-specific information.
     * Called when the model changes to update image support status.
     */
    fun updateReferenceComponents(selectedModel: CopilotModel?) {
        // A null model counts as not supporting images.
        val supportsImages = selectedModel?.supportsVision() ?: false
        // Item chips hidden by the collapsed view are included.
        (components.toList() + itemComponents.values).distinct().filterIsInstance<ImageReferenceComponent>().forEach { component ->
            component.setModelSupportsImages(supportsImages, selectedModel?.toString())
        }
    }

    /**
     * Creates a toggle button ("Show more" / "Show less") with hover underline effect.
     */
    private fun createToggleButton(text: String, icon: Icon, onClick: () -> Unit): JComponent {
        val label = JLabel(text, icon, SwingConstants.LEADING).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            border = BorderFactory.createEmptyBorder(5, 8, 5, 8)
            foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
            horizontalTextPosition = SwingConstants.LEADING
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    onClick()
                }

                override fun mouseEntered(e: MouseEvent) {
                    foreground = JBUI.CurrentTheme.Link.Foreground.HOVERED
                    font = font.deriveFont(mapOf(java.awt.font.TextAttribute.UNDERLINE to java.awt.font.TextAttribute.UNDERLINE_ON))
                }

                override fun mouseExited(e: MouseEvent) {
                    foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
                    // Mapping UNDERLINE to null removes the underline set on hover.
                    font = font.deriveFont(mapOf(java.awt.font.TextAttribute.UNDERLINE to null))
                }
            })
        }
        return label
    }

    /**
     * Update visible components based on available width and expand/collapse state.
     * - Shows components from left to right until width limit is reached.
     * - The current file component is only shown if current file is not already in [contextItems].
     * - Selection/current file components take priority over file components if they don't fit.
     * - When there are more components than the initial limit, shows toggle button.
     * - When expanded, shows all components.
     */
    private fun updateVisibleComponents() {
        // Remove toggle buttons before rebuilding; they follow file components in the layout
        showMoreButton?.let { remove(it) }; showLessButton?.let { remove(it) }
        showMoreButton = null; showLessButton = null

        // Remove all context components
        itemComponents.values.forEach { remove(it) }
        currentFileComponent?.let { remove(it) }
        selectionComponent?.let { remove(it) }

        // Add from left to right (addContextButton always comes first)
        if (addContextButton.parent != this) add(addContextButton, 0)
        // A selection takes the place of the current file. The current file is also skipped when
        // the same uri is already a context item, so it is never shown twice.
        selectionComponent?.let { add(it) }
            ?: if (!isCurrentFileDuplicatedInContextItems()) currentFileComponent?.let { add(it) } else null

        val allFileComponents = itemComponents.values.toList()
        if (allFileComponents.isEmpty()) {
            revalidate()
            repaint()
            return
        }

        val maxCollapsedCount = calculateMaxVisibleComponents(allFileComponents)
        // A toggle appears only when the collapsed limit hides items. Once expanded, "Show less"
        // stays until the items fit again.
        val needsToggle = maxCollapsedCount < allFileComponents.size
        val visibleCount = if (isExpanded) allFileComponents.size else maxCollapsedCount
        allFileComponents.take(visibleCount).forEach { add(it) }

        if (needsToggle) {
            if (isExpanded) {
                // Show "Show less" button when expanded
                showLessButton = createToggleButton("Show less", AllIcons.General.ChevronUp) {
                    isExpanded = false
                    updateVisibleComponents()
                }.also { add(it) }
            } else {
                // Show "Show N more" button when collapsed
                val hiddenCount = allFileComponents.size - visibleCount
                showMoreButton = createToggleButton("Show $hiddenCount more", AllIcons.General.ChevronDown) {
                    isExpanded = true
                    updateVisibleComponents()
                }.also { add(it) }
            }
        }

        revalidate()
        repaint()
    }

    /**
     * Calculate how many file components should be visible within [MAX_VISIBLE_ROWS] rows.
     * Returns the count of visible file components.
     * The current file (or selection) component is always rendered but occupies reserved space.
     * Returns allFileComponents size when the layout is not a [WrapLayout].
     */
    private fun calculateMaxVisibleComponents(allFileComponents: List<JComponent>): Int {
        if (allFileComponents.isEmpty()) return 0

        // Use actual panel width, fallback to 600 if not yet layed out
        val availableWidth = if (width > 0) width else 600
        // Fall back to showing all components if a different layout is used
        val wrapLayout = layout as? WrapLayout ?: return allFileComponents.size
        val hgap = wrapLayout.hgap
        // Reserve space for the widest possible "Show more/less" toggle button
        val toggleButtonReservedWidth = JBUI.scale(130) + hgap

        // Track position using FlowLayout wrapping logic
        var currentRow = 1
        var currentX = addContextButton.preferredSize.width + hgap

        // Account for current file or selection component
        val currentFileOrSelection = selectionComponent
            ?: if (!isCurrentFileDuplicatedInContextItems()) currentFileComponent else null
        currentFileOrSelection?.let {
            val prefWidth = it.preferredSize.width + hgap
            // An item that overflows starts the next row, and x restarts at that item's own width.
            if (currentX + prefWidth > availableWidth) {
                currentRow++
                currentX = prefWidth
            } else {
                currentX += prefWidth
            }
        }

        var visibleFileCount = 0
        var lastSafeCount = 0

        // Worked example: width 600, hgap 2, add button 28 wide (x starts at 30), toggle reserve
        // 132, each item 100 wide (102 with gap). Row 1 fits 5 (x=540). Row 2 fits 5. On row 3,
        // the 4th item ends at x=408, and 408+132 fits. The 5th reaches 510+132=642, so the count
        // falls back to 14.
        for (component in allFileComponents) {
            val prefWidth = component.preferredSize.width + hgap

            if (currentX + prefWidth > availableWidth) {
                // The item that would start a fourth row is not counted, because the break comes
                // before the increment.
                if (currentRow >= MAX_VISIBLE_ROWS) break
                currentRow++
                currentX = prefWidth
            } else {
                currentX += prefWidth
            }

            visibleFileCount++

            // On row 3, proactively check if adding the toggle button would overflow
            // If so, stop here to make room for the toggle button
            if (currentRow == MAX_VISIBLE_ROWS && currentX + toggleButtonReservedWidth > availableWidth) {
                // Drops the item that left no room for the toggle on the last row. This runs even
                // when no toggle turns out to be needed.
                visibleFileCount = lastSafeCount // Go back to last safe position
                break
            }

            lastSafeCount = visibleFileCount
        }

        // Even when the first item alone overflows, one item stays visible.
        return visibleFileCount.coerceAtLeast(1) // Always show at least 1 file component
    }

    /**
     * Update the current file display.
     * Runs file validation calls on a background thread to avoid blocking the EDT.
     */
    fun updateCurrentFile(project: Project) {
        // The file lookup and exclusion check run off the EDT. Swing state is touched only inside
        // invokeLater.
        getApplication().executeOnPooledThread {
            // Perform expensive file validation on background thread
            val file = FileUtil.getCurrentFile(project).takeIf {
                it != null && it.isValid && !FileUtil.isExcludedFile(it)
            }

            // Switch to EDT for UI updates
            invokeLater {
                // Always update current editor reference so selection listener keeps working
                // even when the file changes while the panel is hidden
                currentEditor = getCurrentEditor(project)
                currentEditor?.let { updateSelectionComponent(it) }

                // currentEditor was already refreshed above, so selection tracking keeps working
                // even when there is no valid file.
                if (file == null) {
                    // Remove current file component if no file
                    currentFileComponent?.let {
                        remove(it)
                        currentFileComponent = null
                    }
                    updateVisibleComponents()
                    return@invokeLater
                }

                // Only create a new component if the file has changed
                if (currentFileComponent?.virtualFile?.url != file.url) {
                    // Update existing or create new component
                    currentFileComponent?.let {
                        remove(it)
                        currentFileComponent = null
                    }

                    val component = ReferenceComponentFactory.create(file, project, ReferenceType.AGENT, true)
                    // With the fourth argument true, the factory is expected to return a
                    // CurrentFileReferenceComponent. Any other type throws ClassCastException
                    // here.
                    currentFileComponent = component as CurrentFileReferenceComponent
                }
                updateVisibleComponents()
            }
        }
    }

    private fun updateSelectionComponent(editor: Editor) {
        val selectedText = getSelection(editor)
        if (selectedText == null) {
            // Remove selection component when there's no selection
            if (selectionComponent != null) {
                selectionComponent?.let { remove(it) }
                selectionComponent = null
                updateVisibleComponents()
            }
            return
        }

        val psiFile = editor.virtualFile
        // With no backing file, the selection cannot be referenced, so any shown selection is
        // dropped.
        if (psiFile == null) {
            // Remove selection component if file is not available
            selectionComponent?.let { remove(it) }
            selectionComponent = null
            updateVisibleComponents()
            return
        }

        // Lines are shifted by one, e.g. start.line 0 becomes line 1.
        val startLine = selectedText.start.line + 1
        val endLine = selectedText.end.line + 1

        // Reuse existing SelectionReferenceComponent if the file is the same and only update its range
        val existing = selectionComponent as? SelectionReferenceComponent
        // Within the same file only the range changes, so the component is updated in place rather
        // than replaced.
        if (existing != null && existing.virtualFile.url == psiFile.url) {
            existing.updateRange(startLine, endLine)
            updateVisibleComponents()
        } else {
            // File changed or no existing component, create a new one
            selectionComponent?.let { remove(it) }
            selectionComponent = SelectionReferenceComponent(psiFile, project, startLine, endLine)
            updateVisibleComponents()
        }
    }
}
