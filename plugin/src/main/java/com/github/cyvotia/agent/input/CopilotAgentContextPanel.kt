/*
 * Shows the chat context attached to an agent prompt as a wrapping strip of chips: an add button
 * that opens a picker, a chip for the current editor file or its live selection, and chips for
 * attached selections and files. Attached files and selections live in two maps, and
 * updateVisibleComponents rebuilds the panel's children from them and the two editor chips every
 * time anything changes. Global reference listeners and a multicaster selection listener feed
 * those maps, filtered to this project or editor. calculateMaxVisibleComponents limits the
 * collapsed view to three rows, with a link to expand or collapse the overflow.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.references.AgentReferenceAdditionListener
import com.github.cyvotia.agent.references.AgentReferenceRemovalListener
import com.github.cyvotia.agent.references.AgentSelectionReferenceAdditionListener
import com.github.cyvotia.agent.references.AgentSelectionReferenceRemovalListener
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.context.ContextPopup
import com.github.cyvotia.context.references.components.CurrentFileReferenceComponent
import com.github.cyvotia.context.references.components.ImageReferenceComponent
import com.github.cyvotia.context.references.components.ReferenceComponentFactory
import com.github.cyvotia.context.references.components.ReferenceType
import com.github.cyvotia.context.references.components.SelectionReferenceComponent
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.currentEditor
import com.github.cyvotia.platform.utils.toVirtualFileByUrlOrNull
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.util.getSelection
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.WrapLayout

import java.awt.Color
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D

import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingConstants

/**
 * A panel that displays the context files, including the current file reference and any attached files, with support for showing/hiding components based on model capabilities.
 */
class CopilotAgentContextPanel(
    private val project: Project,
    files: List<VirtualFile> = listOf(),
) : JPanel(WrapLayout(FlowLayout.LEFT, 4, 4)) {

    // Map to store file-to-component mappings for proper management
    private val fileComponents = mutableMapOf<VirtualFile, JComponent>()
    // Map to store selection-to-component mappings for proper management
    private val selectionReferenceComponents = LinkedHashMap<FileChatReference, JComponent>()
    /**
     * The chip for the file open in the project's editor; it is only added to the panel while
     * there is no selection chip, because a selection chip takes its slot.
     */
    private var currentFileComponent: CurrentFileReferenceComponent? = null
    /**
     * The chip for the current selection in currentEditor, rebuilt on every selection change and
     * set to null when the selection is cleared.
     */
    private var selectionComponent: JComponent? = null
    /**
     * The editor whose selection events are followed; events from any other editor reaching the
     * global multicaster are ignored.
     */
    private var currentEditor: Editor? = null
    /**
     * Owns the multicaster registration of selectionListener, so disposing it detaches the
     * listener; it is non-null only while the panel is in a displayed hierarchy.
     */
    private var listenerDisposable: Disposable? = null
    private val selectionListener = object : SelectionListener {
        override fun selectionChanged(e: SelectionEvent) {
            if (e.editor == currentEditor) {
                updateSelectionComponent(e.editor)
            }
        }
    }

    // Toggle state
    private var isExpanded = false

    // Toggle buttons
    private var showMoreButton: JComponent? = null

    private var showLessButton: JComponent? = null

    /**
     * Opens the context picker anchored to this panel; chosen VirtualFiles go through
     * addReference, and the fileUris supplier passes the currently attached file URIs to the
     * popup.
     */
    private val addContextAction: DumbAwareAction = object : DumbAwareAction("", "Add context…", CopilotIcons.Attach) {
        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

        override fun actionPerformed(event: AnActionEvent) {
            ContextPopup(project, { item ->
                if (item is VirtualFile) {
                    addReference(project, item)
                }
            }, { fileUris }).show(this@CopilotAgentContextPanel)
        }
    }

    /**
     * Wraps addContextAction in a button that draws only a centered icon on a rounded hover or
     * focus background, and that can be triggered from the keyboard.
     */
    private val addContextButton: ActionButtonWithText = run {
        val presentation = addContextAction.templatePresentation.clone()
        val minSize = ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
        object : ActionButtonWithText(addContextAction, presentation, "unknown", minSize) {
            private val hoverBg: Color = JBUI.CurrentTheme.ActionButton.hoverBackground()
            private var hovering = false

            /**
             * Making the button focusable and binding ENTER to click() lets keyboard users trigger
             * the action, and the focus state also drives the highlight in paintComponent.
             */
            init {
                isFocusable = true

                // Accessibility magic: allow ENTER to trigger actionPerformed as well
                inputMap.put(KeyStroke.getKeyStroke("ENTER"), "executeAction")
                actionMap.put("executeAction", object : AbstractAction() {
                    override fun actionPerformed(e: ActionEvent) {
                        click()
                    }
                })

                border = BorderFactory.createEmptyBorder(5, 5, 5, 5)

                addMouseListener(object : MouseAdapter() {
                    override fun mouseEntered(e: MouseEvent) {
                        hovering = true
                        repaint()
                    }

                    override fun mouseExited(e: MouseEvent) {
                        hovering = false
                        repaint()
                    }
                })

                getAccessibleContext().accessibleName = "Add context"
            }

            /**
             * Does not call the superclass painting, so this method alone draws the button: the
             * highlight first, then the icon. For example, a 30 by 30 button with a 16 by 16 icon
             * paints it at x = (30 - 16) / 2 = 7 and y = 7.
             */
            override fun paintComponent(g: Graphics) {
                if (hovering || hasFocus()) {
                    val g2 = g.create() as Graphics2D
                    try {
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                        g2.color = hoverBg
                        val arc = 12f
                        // Starting at -0.5 and adding 1 to each dimension makes the antialiased
                        // rounded rectangle reach the edge pixels instead of leaving a faint
                        // border.
                        g2.fill(RoundRectangle2D.Float(-0.5f, -0.5f, width + 1f, height + 1f, arc, arc))
                    } finally {
                        g2.dispose()
                    }
                }
                // Center the icon within our bounds
                val icon = presentation.icon ?: return
                val x = (width - icon.iconWidth) / 2
                val y = (height - icon.iconHeight) / 2
                icon.paintIcon(this, g, x, y)
            }
        }
    }

    companion object {
        /**
         * Row limit for the collapsed view, counting the row that holds the add button and the
         * current file or selection chip.
         */
        private const val MAX_VISIBLE_ROWS = 3
    }

    /**
     * A copy of the map keys, so callers can iterate it while references are added or removed.
     */
    val files: List<VirtualFile>
        get() = fileComponents.keys.toList()

    /**
     * Used by the context picker; entries are built from each attached file's uri, so two files
     * with the same uri count once.
     */
    val fileUris: Set<String>
        get() = fileComponents.keys.map { it.uri }.toSet()

    val selectionReferences: List<FileChatReference>
        get() = selectionReferenceComponents.keys.toList()

    /**
     * True only when the current file chip exists, reports its file as visible, and is not
     * replaced by a selection chip.
     */
    fun isCurrentFileShown(): Boolean {
        // Ensure the persistent current file chip is reflected as "shown"
        // only when there is no active selection chip in the context strip.
        return selectionComponent == null && (currentFileComponent?.isFileVisible() == true)
    }

    /**
     * Any earlier disposable is disposed before a new one is made, so adding the panel again never
     * registers selectionListener twice.
     */
    override fun addNotify() {
        super.addNotify()
        listenerDisposable?.let { Disposer.dispose(it) }
        listenerDisposable = Disposer.newDisposable("CopilotAgentContextPanel")

        EditorFactory.getInstance().eventMulticaster.addSelectionListener(
            selectionListener,
            listenerDisposable!!,
        )
    }

    /**
     * Disposing the disposable detaches selectionListener while the panel is not displayed;
     * addNotify attaches it again.
     */
    override fun removeNotify() {
        super.removeNotify()
        listenerDisposable?.let { Disposer.dispose(it) }
        listenerDisposable = null
    }

    /**
     * The add button is inserted first so it keeps index 0, then the initial files are turned into
     * chips before the current file is resolved asynchronously.
     */
    init {
        // Set the border of the Panel
        this.border = BorderFactory.createEmptyBorder(1, 1, 1, 1)
        this.alignmentX = LEFT_ALIGNMENT

        // Index 0 keeps the add button at the start of the flow; updateVisibleComponents puts it
        // back at index 0 if it was ever detached.
        add(this.addContextButton, 0)

        // Process input files
        initComponents(project, files)

        // Add the component of the current file
        updateCurrentFile(project)

        // Initially visible panel until explicitly hidden
        isVisible = true

        // Register the listener for tracking
        AgentReferenceRemovalListener.register { referenceComponent ->
            // Only a chip held by this panel removes its file here; other panels' chips are ignored.
            if (fileComponents.values.any { it === (referenceComponent as Any) }) {
                removeReference(referenceComponent.virtualFile)
            }
        }

        // Register the listener for added references
        AgentReferenceAdditionListener.register { addedProject, virtualFile ->
            // Tracking changes using the instances of the panel projects
            if (addedProject == this.project) {
                // The check against this.project is needed because these listeners are global and
                // every panel receives every project's events.
                addReference(this.project, virtualFile)
            }
        }

        // Selection references from other projects are dropped; duplicates and references without
        // a range are filtered in addSelectionReference.
        AgentSelectionReferenceAdditionListener.register { addedProject, reference ->
            if (addedProject == this.project) {
                addSelectionReference(this.project, reference)
            }
        }

        // removeSelectionReference ignores references that this panel does not hold, so events for
        // other panels' chips change nothing here.
        AgentSelectionReferenceRemovalListener.register { removedProject, reference ->
            if (removedProject == this.project) {
                removeSelectionReference(reference)
            }
        }

        // Add the ComponentListener
        this.addComponentListener(object : ComponentAdapter() {
            // Guards against a feedback loop: the rebuild revalidates the panel and can resize it
            // again, so only one rebuild is queued at a time and further resize events until it
            // runs are dropped.
            private var isUpdating = false

            override fun componentResized(e: ComponentEvent) {
                if (isUpdating) return

                isUpdating = true

                // The rebuild is deferred to a later event-queue pass so it reads the new width
                // instead of the width during the resize.
                application.invokeLater {
                    updateVisibleComponents()
                    isUpdating = false
                }
            }
        })
    }

    /**
     * Fills fileComponents without duplicate checks, so two input files with the same URL both get
     * chips, unlike addReference.
     */
    private fun initComponents(project: Project, files: List<VirtualFile>) {
        files.forEach { file ->
            val fileUi = ReferenceComponentFactory.create(file, project, ReferenceType.AGENT)
            fileComponents[file] = fileUi
        }

        updateVisibleComponents()
    }

    /**
     * Updates the model selection and propagates image support to all ImageReferenceComponents
     */
    fun updateReferenceComponents(selectedModel: CopilotModel?) {
        // A null model counts as having no vision support, so every image chip is told images are
        // unsupported.
        val modelSupportsImages = selectedModel?.supportsVision() == true

        // Update all ImageReferenceComponents
        (components.toList() + fileComponents.values).distinct().forEach { component ->
            if (component is ImageReferenceComponent) {
                // Attached file chips are included, so an image chip currently hidden by the
                // collapsed view is updated as well.
                component.setModelSupportsImages(modelSupportsImages, selectedModel?.toString())
            }
        }
    }

    // Helper function to create toggle-style buttons
    private fun createToggleButton(text: String, icon: Icon, onClick: () -> Unit): JComponent {
        // A link-colored label that acts as a button through a mouse listener; with LEADING text
        // position the text comes before the chevron icon.
        return JLabel(text, icon, SwingConstants.TRAILING).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            border = BorderFactory.createEmptyBorder(5, 8, 5, 8)
            foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
            horizontalTextPosition = SwingConstants.LEADING
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    onClick()
                }
            })
        }
    }

    /**
     * Rebuilds the children in a fixed order: add button, selection chip or current file chip,
     * selection references in insertion order, file references, then at most one toggle link.
     * Every state change ends here, so the order holds no matter which method changed a map.
     */
    private fun updateVisibleComponents() {
        // Remove existing toggle buttons first
        showMoreButton?.let { remove(it) }
        showLessButton?.let { remove(it) }
        showMoreButton = null
        showLessButton = null

        // Remove ALL file and selection components from the panel
        fileComponents.values.forEach { remove(it) }
        selectionReferenceComponents.values.forEach { remove(it) }
        currentFileComponent?.let { remove(it) }
        selectionComponent?.let { remove(it) }

        // Always keep the add button and current file component positioned first
        if (addContextButton.parent != this) {
            add(addContextButton, 0)
        }
        // The selection chip and the current file chip are never shown together; a selection in
        // the editor replaces the file chip.
        if (selectionComponent != null) {
            add(selectionComponent)
        } else {
            currentFileComponent?.let { add(it) }
        }

        // Selection references come before file references
        val allFileComponents = mutableListOf<JComponent>()
        allFileComponents.addAll(selectionReferenceComponents.values)
        allFileComponents.addAll(fileComponents.values)
        // With no attached references, overflow is impossible, so no toggle link is needed.
        if (allFileComponents.isEmpty()) {
            revalidate()
            repaint()
            return
        }

        // Calculate how many components can fit in the available width
        val maxVisibleComponents = calculateMaxVisibleComponents(allFileComponents)
        // hasOverflow is computed in both states, so the Show less link only appears when
        // collapsing would actually hide something.
        val hasOverflow = maxVisibleComponents < allFileComponents.size

        // Add visible components based on expanded state
        val countToShow = if (isExpanded) allFileComponents.size else maxVisibleComponents
        // For example, with 8 references and room for 6, the collapsed view adds the first 6 and
        // the link below reads Show 2 more.
        val visibleComponents = allFileComponents.take(countToShow)
        visibleComponents.forEach { add(it) }

        // Add toggle button if needed
        if (isExpanded && hasOverflow) {
            // Show "Show less" button at the end when expanded
            showLessButton = createToggleButton(
                "Show less",
                AllIcons.General.ChevronUp,
            ) {
                // Collapsing and rebuilding hides the extra chips and replaces this link with a
                // Show more link.
                isExpanded = false
                updateVisibleComponents()
            }
            add(showLessButton)
        } else if (!isExpanded && hasOverflow) {
            // Show "Show X more" button when collapsed
            val remainingCount = allFileComponents.size - countToShow
            // remainingCount is at least 1 here because hasOverflow means countToShow is smaller
            // than the list size.
            showMoreButton = createToggleButton(
                "Show $remainingCount more",
                AllIcons.General.ChevronDown,
            ) {
                isExpanded = true
                updateVisibleComponents()
            }
            add(showMoreButton)
        }

        revalidate()
        repaint()
    }

    /**
     * Simulates the wrap layout row by row using preferred widths plus hgap. For example, width
     * 600, gap 4, add button 30 and file chip 150 leave the first row at 188; chips of 200 each
     * add 204, so two fit on row 1, two on row 2 and two on row 3. There 408 + 134 for the toggle
     * is at most 600, so the count is 6, and a seventh chip would need a fourth row.
     */
    private fun calculateMaxVisibleComponents(allFileComponents: List<JComponent>): Int {
        if (allFileComponents.isEmpty()) return 0

        // Estimate available width (use panel width or default to a reasonable value)
        val availableWidth = if (width > 0) width else 600
        // If the layout has been swapped for anything other than WrapLayout, the estimate cannot
        // be made, so every reference is shown.
        val wrapLayout = layout as? WrapLayout ?: (return allFileComponents.size)
        val spacing = wrapLayout.hgap

        // Calculate space needed for toggle button (estimate)
        val toggleButtonWidth = JBUI.scale(130) + spacing // Approximate width for "Show 10 more" button

        // Calculate space for add button and current file component (always visible)
        var usedWidth = addContextButton.preferredSize.width + spacing
        // Track which row we're currently adding files to
        var currentRow = 1

        // The selection or current file chip is measured as part of the first row, so it can push
        // the references onto a later row.
        val editorChip = selectionComponent ?: currentFileComponent
        editorChip?.let {
            val componentWidth = it.preferredSize.width + spacing
            if (usedWidth + componentWidth > availableWidth) {
                currentRow++
                usedWidth = componentWidth
            } else {
                usedWidth += componentWidth
            }
        }

        // lastValidCount holds the last count that still left room for the toggle link, so the
        // loop can back off by exactly one chip.
        var visibleCount = 0
        var lastValidCount = 0
        for (component in allFileComponents) {
            val componentWidth = component.preferredSize.width + spacing

            // Check if this component fits in the current row
            if (usedWidth + componentWidth > availableWidth) {
                // This component doesn't fit on current row
                if (currentRow < MAX_VISIBLE_ROWS) {
                    // We can still add to a new row
                    currentRow++
                    usedWidth = componentWidth
                } else {
                    // We've reached the row limit, stop here
                    break
                }
            } else {
                // Component fits on current row
                usedWidth += componentWidth
            }

            visibleCount++

            // Reserve space for the toggle button on the last allowed row
            if (currentRow == MAX_VISIBLE_ROWS) {
                // Only the final allowed row reserves space for the toggle, because earlier rows
                // can wrap and the link can only end up on the last row.
                if (usedWidth + toggleButtonWidth > availableWidth) {
                    // Not enough room for toggle button, back off one component
                    visibleCount = lastValidCount
                    break
                }
            }

            // Updated only after a chip passes the reservation check, so a break above falls back
            // to the last count that passed.
            lastValidCount = visibleCount
        }

        // Always return at least 1 component
        return visibleCount.coerceAtLeast(1)
    }

    /**
     * Resolving the current file and checking exclusion run on a pooled thread; panel and editor
     * state are only changed in the invokeLater block on the event thread.
     */
    fun updateCurrentFile(project: Project) {
        ApplicationManager.getApplication().executeOnPooledThread {
            val file = FileUtil.getCurrentFile(project)
            // A missing, invalid or excluded file removes the current file chip instead of showing
            // one.
            val shouldExclude = file == null || !file.isValid || FileUtil.isExcludedFile(file)

            invokeLater {
                val editor = project.currentEditor
                // Tracks the newly focused editor so selectionListener follows it, and refreshes
                // the selection chip from that editor's current selection.
                if (editor != currentEditor) {
                    currentEditor = editor
                }
                editor?.let {
                    updateSelectionComponent(it)
                }

                if (shouldExclude) {
                    // If the current file should be excluded but there is a chip, remove it
                    if (currentFileComponent != null) {
                        remove(currentFileComponent!!)
                        currentFileComponent = null
                    }
                    // Make sure the UI is updated
                    updateVisibleComponents()
                    return@invokeLater
                }

                // Handling visibility and reuse
                if (currentFileComponent != null) {
                    // Chips are compared by URL, so the same file returns to the same chip, while
                    // a different file gets a newly built chip.
                    if (currentFileComponent!!.virtualFile.url != file.url) {
                        // Current file changes, remove old chip
                        remove(currentFileComponent!!)
                        currentFileComponent = null
                    }
                }
                if (currentFileComponent == null) {
                    // Create a new chip if needed
                    currentFileComponent = ReferenceComponentFactory.create(
                        file,
                        project,
                        ReferenceType.AGENT,
                        isCurrentFile = true,
                    ) as CurrentFileReferenceComponent
                }

                updateVisibleComponents()
            }
        }
    }

    private fun updateSelectionComponent(editor: Editor) {
        val selection = editor.getSelection()
        if (selection != null) {
            // An editor without a VirtualFile returns before the rebuild, so any earlier selection
            // chip stays as it was.
            val file = editor.virtualFile ?: return
            if (selectionComponent != null) {
                remove(selectionComponent)
            }
            selectionComponent = SelectionReferenceComponent(
                virtualFile = file,
                project = project,
                startLine = selection.start.line + 1,
                endLine = selection.end.line + 1,
            )
        } else {
            if (selectionComponent != null) {
                remove(selectionComponent)
                selectionComponent = null
            }
        }
        updateVisibleComponents()
    }

    /**
     * Duplicates are found by URL, not VirtualFile identity, so a second instance for the same URL
     * is ignored.
     */
    fun addReference(project: Project, file: VirtualFile) {
        // Check for duplicates based on file URL
        if (fileComponents.keys.any { it.url == file.url }) {
            return // File already exists, don't add duplicate
        }

        val fileUi = ReferenceComponentFactory.create(file, project, ReferenceType.AGENT)
        fileComponents[file] = fileUi

        // Update the visible components
        updateVisibleComponents()
    }

    /**
     * References without a range, equal to one already held, or whose uri does not resolve to a
     * VirtualFile are silently ignored.
     */
    fun addSelectionReference(project: Project, reference: FileChatReference) {
        val range = reference.range ?: return
        if (selectionReferenceComponents.keys.any { it == reference }) {
            return
        }
        val file = reference.uri.toVirtualFileByUrlOrNull() ?: return
        val chip = SelectionReferenceComponent(
            virtualFile = file,
            project = project,
            startLine = range.start.line + 1,
            endLine = range.end.line + 1,
            isReadOnly = false,
            selectionReference = reference,
        )
        // The LinkedHashMap keeps insertion order, which sets the order in which selection chips
        // are shown.
        selectionReferenceComponents[reference] = chip
        updateVisibleComponents()
    }

    fun removeSelectionReference(reference: FileChatReference) {
        // The stored key equal to the given reference is the one removed.
        val target = selectionReferenceComponents.keys.firstOrNull { it == reference } ?: return
        val component = selectionReferenceComponents.remove(target)
        component?.let { remove(it) }
        updateVisibleComponents()
    }

    /**
     * Removes a file and ensures that the remaining files still display correctly
     **/
    fun removeReference(file: VirtualFile) {
        // Find the file key to remove based on the URL
        val keyToRemove = fileComponents.keys.find { it.url == file.url } ?: return // If the file is not in the component, return directly

        // Remove the file from the map and update the UI
        val component = fileComponents.remove(keyToRemove)
        // The chip may already be detached when it was hidden by the collapsed view; removing it
        // is harmless, and the rebuild below reflows the rest.
        if (component != null) {
            remove(component)
        }
        updateVisibleComponents()
    }

    // Remove all references
    fun removeAllReferences() {
        // Clears only attached files and selections; the current file chip and the live selection
        // chip stay, since they follow the editor.
        for (component in fileComponents.values) {
            remove(component)
        }

        fileComponents.clear()
        for (component in selectionReferenceComponents.values) {
            remove(component)
        }

        selectionReferenceComponents.clear()

        // Resetting the expanded state means later references start in the collapsed view instead
        // of keeping a Show less state.
        isExpanded = false
        updateVisibleComponents()
    }

    // Make sure the panel is always visible
    override fun setVisible(aFlag: Boolean) {
        // Any argument, including isVisible = false, leaves the panel shown, so callers cannot
        // hide it through setVisible.
        super.setVisible(true)
    }
}
