/*
 * Renders one working-set file as a row with an icon, a file name link, a relative path link,
 * line-change stats and a button strip that appears on hover. Subclasses call initializeUI, which
 * builds the layout, attaches one shared hover listener to every descendant component, and
 * subscribes to view-model topics and the project diff events. An ItemUpdated event for this file
 * switches the row to pending-changes mode, with diff, discard and accept buttons.
 * ItemUpdateResolved switches it back to the idle look. On hover the button strip replaces the
 * diff stats, and the parent list panel hides the strips in all other rows.
 */
package com.github.cyvotia.agent.ui

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.edit.input.CopilotEditInputWorkingSetViewModel
import com.github.cyvotia.diff.DiffEventListener
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.ui.JBColor
import com.intellij.ui.components.ActionLink
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.SwingTextTrimmer

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.MouseInfo
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseListener

import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Abstract base class for working set item panels.
 * Contains shared UI structure, subscriptions, and event handling.
 */
abstract class AbstractWorkingSetItemPanel(
    protected open val vm: AbstractCopilotWorkingSetViewModel,
    val file: VirtualFile
) : JPanel() {

    /**
     * Looked up on the first hover, because the parent is not yet set while fields are being
     * initialized; it stays null if the row sits in any other kind of container.
     */
    private var listPanel: AbstractWorkingSetItemListPanel? = null

    /**
     * One instance is registered on every descendant, so entering any child fires mouseEntered.
     * The buttons and the diff stats share the right edge, so their visibility is swapped rather
     * than both being shown.
     */
    private val showButtonsListener = object : MouseAdapter() {
        override fun mouseEntered(e: MouseEvent) {
            // Hide buttons in all list items except the current one
            if (listPanel == null) {
                listPanel = this@AbstractWorkingSetItemPanel.parent as? AbstractWorkingSetItemListPanel
            }
            listPanel?.hideAllButtonPanelsExcept(this@AbstractWorkingSetItemPanel)

            buttonsPanel.isVisible = true
            diffStatsPanel.isVisible = false
        }

        // Moving from the row into one of its children also fires mouseExited, so the real pointer
        // position is checked before anything is hidden.
        override fun mouseExited(e: MouseEvent) {
            checkAndHideButtonsPanel()
        }
    }

    private val filePanel =
        JPanel().apply {
            layout = BorderLayout(0, 0)
        }

    /**
     * The height is pinned to the file row's preferred height so the strip never changes the row's
     * height; for example, 16px-high buttons beside a 20px file row report a height of 20.
     */
    private val buttonsPanel: JPanel =
        object : JPanel() {
            override fun getPreferredSize(): Dimension {
                val size = super.getPreferredSize()
                val height = filePanel.preferredSize.height
                return Dimension(size.width, height)
            }

            override fun getMinimumSize(): Dimension {
                val size = super.getMinimumSize()
                val height = filePanel.preferredSize.height
                return Dimension(size.width, height)
            }
        }.apply {
            layout = FlowLayout(FlowLayout.RIGHT, 0, 0)
            isVisible = false
        }

    /**
     * Every action updates on the EDT, and each handler delegates to a method further down; accept
     * and discard are left to subclasses.
     */
    private val removeButton: ActionButton =
        actionButton(
            object : AnAction("Remove File...", "Remove file from working set", CopilotIcons.CopilotEdits.RemoveWorkingItem) {
                override fun getActionUpdateThread() = ActionUpdateThread.EDT
                override fun actionPerformed(event: AnActionEvent) = removeItem()
            }
        )
    private val acceptButton: ActionButton =
        actionButton(
            object : AnAction("Accept", "Accept changes", AllIcons.Actions.Checked) {
                override fun getActionUpdateThread() = ActionUpdateThread.EDT
                override fun actionPerformed(event: AnActionEvent) = acceptChanges()
            }
        )
    private val discardButton: ActionButton =
        actionButton(
            object : AnAction("Discard", "Discard changes", AllIcons.Actions.Undo) {
                override fun getActionUpdateThread() = ActionUpdateThread.EDT
                override fun actionPerformed(event: AnActionEvent) = discardChanges()
            }
        )
    private val diffButton: ActionButton =
        actionButton(
            object : AnAction("Diff", "Show changes", CopilotIcons.Diff) {
                override fun getActionUpdateThread() = ActionUpdateThread.EDT
                override fun actionPerformed(e: AnActionEvent) = showDiff()
            }
        )

    /**
     * Lazy because both links use it as their tooltip; when FileUtil returns null, it falls back
     * to the raw VirtualFile path.
     */
    private val fullPath: String by lazy {
        FileUtil.getFullPath(file) ?: file.path
    }

    private val fileNameLink =
        createTruncatableLink(file.name) {
            openFileOrShowDiff()
        }.apply {
            toolTipText = fullPath
        }

    /**
     * Null when FileUtil gives no relative path, and then initializeUI leaves the centre slot of
     * the description panel empty.
     */
    private val pathLink =
        FileUtil.getRelativePath(file)?.let { path ->
            createTruncatableLink(path) {
                openFileOrShowDiff()
            }.apply {
                foreground = JBColor.namedColor("Component.infoForeground", Style.Colors.GREY)
                toolTipText = fullPath
            }
        }

    private val statusDot =
        JLabel("\u25cf").apply {
            foreground = JBColor.namedColor("Component.infoForeground", Style.Colors.GREY)
            font = font.deriveFont(8f)
            isVisible = false
            border = Style.Borders.WorkingSetStatusDotBorder
        }

    /**
     * The text is filled in by updateDiffStatsLabel; the panel that holds these labels starts out
     * hidden.
     */
    private val addedLinesLabel =
        JLabel("").apply {
            foreground = Style.Colors.AddedLinesColor
        }

    private val deletedLinesLabel =
        JLabel("").apply {
            foreground = Style.Colors.DeletedLinesColor
        }

    private val diffStatsPanel =
        JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply {
            isOpaque = false
            isVisible = false
            add(addedLinesLabel)
            add(deletedLinesLabel)
        }

    // Link that never grows wider than its parent, so long text gets truncated
    private fun createTruncatableLink(
        text: String,
        action: () -> Unit
    ) =
        object : ActionLink(text, { action() }) {
            // Caps the width at the parent's current width so that the layout shrinks the link and
            // SwingTextTrimmer draws an ellipsis at the right. For example, 400px of text in a
            // 250px parent reports a width of 250. Before layout the parent's width is 0, so the
            // natural size is kept.
            override fun getPreferredSize(): Dimension {
                val originalPreferredSize = super.getPreferredSize()

                val parent = parent ?: return originalPreferredSize

                val maximumWidth = parent.width
                if (maximumWidth > 0) {
                    return Dimension(originalPreferredSize.width.coerceAtMost(maximumWidth), originalPreferredSize.height)
                }

                return originalPreferredSize
            }

            // Using the preferred size as the maximum stops layouts that honour maximum sizes from
            // stretching the link past its capped width.
            override fun getMaximumSize(): Dimension {
                return preferredSize
            }
        }.apply {
            border = Style.Borders.WorkingSetPathBorder
            putClientProperty(SwingTextTrimmer.KEY, SwingTextTrimmer.ELLIPSIS_AT_RIGHT)
        }

    /**
     * Subclasses must call this after construction. The whole component tree is built before the
     * hover listener is attached so that every child receives it, and subscriptions come last.
     */
    protected fun initializeUI() {
        layout = BorderLayout()
        alignmentX = LEFT_ALIGNMENT
        border = BorderFactory.createEmptyBorder(6, 0, 0, 0)

        val leftSide =
            JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply {
                // Shows the file type icon at once, falling back to a text icon. loadIconLabel may
                // replace it later on the EDT; if there is no coroutine scope, the default icon
                // stays.
                val defaultIcon = file.fileType.icon ?: AllIcons.FileTypes.Text
                val iconLabel = JLabel(defaultIcon)
                add(iconLabel)

                val scope = CopilotPluginService.getCoroutineScope(vm.project)
                scope?.launch(Dispatchers.EDT) {
                    loadIconLabel(iconLabel, this@AbstractWorkingSetItemPanel)
                }
            }
        filePanel.add(leftSide, BorderLayout.WEST)

        val fileDescriptionPanel =
            JPanel(BorderLayout(0, 0)).apply {
                isOpaque = false
                add(fileNameLink, BorderLayout.WEST)
                pathLink?.let { add(it, BorderLayout.CENTER) }
            }
        filePanel.add(fileDescriptionPanel, BorderLayout.CENTER)

        // In edit mode the idle strip holds only the remove button; otherwise it stays empty until
        // changes arrive.
        if (isEditMode()) {
            buttonsPanel.add(removeButton)
        }

        val rightSidePanel =
            JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
                isOpaque = false
                add(statusDot)
                add(diffStatsPanel)
            }

        filePanel.add(rightSidePanel, BorderLayout.EAST)
        add(filePanel, BorderLayout.CENTER)
        add(buttonsPanel, BorderLayout.EAST)
        addMouseListenerToAllComponents(this, showButtonsListener)

        initializeSubscriptions()
    }

    /**
     * Walks the component tree depth first. The identity check lets callers reapply the listener
     * after buttons are re-added without registering it twice, which would deliver every event
     * twice.
     */
    private fun addMouseListenerToAllComponents(curr: Component, listener: MouseListener) {
        if (curr.mouseListeners.none { it === listener }) {
            curr.addMouseListener(listener)
        }

        if (curr is Container) {
            for (c in curr.components) {
                addMouseListenerToAllComponents(c, listener)
            }
        }
    }

    /**
     * Each topic fires for every item, so events are filtered by equality with this row's file.
     * The diff event connection is dropped when the panel leaves the component hierarchy and
     * restored when it returns.
     */
    private var diffConnection: MessageBusConnection? = null

    private fun connectDiffEvents() {
        if (diffConnection != null) return
        diffConnection = vm.project.messageBus.connect(vm.project)
        diffConnection?.subscribe(DiffEventListener.TOPIC, object : DiffEventListener {
            override fun onDiffUpdated(diffFile: VirtualFile) {
                if (diffFile != file) return
                updateDiffStatsLabel()
            }
        })
    }

    override fun addNotify() {
        super.addNotify()
        if (diffConnection == null) {
            connectDiffEvents()
            // Diff events were missed while the row was detached.
            updateDiffStatsLabel()
        }
    }

    override fun removeNotify() {
        diffConnection?.disconnect()
        diffConnection = null
        super.removeNotify()
    }

    private fun initializeSubscriptions() {
        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdated) { item, _ ->
            if (item == file) {
                updateUIWithPendingChanges()
            }
        }

        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdateResolved) { item ->
            if (item == file) {
                updateUIWithNoChanges()
            }
        }

        connectDiffEvents()
    }

    /**
     * The strip is rebuilt from scratch so that repeated updates don't add duplicate buttons. The
     * order from left to right is diff, discard, accept, then remove in edit mode. The hover
     * listener is reapplied so the buttons keep the strip visible.
     */
    private fun updateUIWithPendingChanges() {
        fileNameLink.font = fileNameLink.font.deriveFont(Font.BOLD)
        statusDot.isVisible = true
        isOpaque = true
        updateDiffStatsLabel()

        buttonsPanel.removeAll()
        buttonsPanel.add(diffButton)
        buttonsPanel.add(discardButton)
        buttonsPanel.add(acceptButton)

        if (isEditMode()) {
            buttonsPanel.add(removeButton)
        }

        // add mouse listener to all components in the buttons panel
        addMouseListenerToAllComponents(buttonsPanel, showButtonsListener)

        revalidate()
        repaint()
    }

    /**
     * Returns the row to its idle look: plain font, no status dot, no stats and a strip that holds
     * only the remove button, whatever the mode.
     */
    private fun updateUIWithNoChanges() {
        fileNameLink.font = fileNameLink.font.deriveFont(Font.PLAIN)
        statusDot.isVisible = false
        isOpaque = false
        diffStatsPanel.isVisible = false

        buttonsPanel.removeAll()
        buttonsPanel.add(removeButton)

        addMouseListenerToAllComponents(buttonsPanel, showButtonsListener)

        revalidate()
        repaint()
    }

    private fun isEditMode() = vm is CopilotEditInputWorkingSetViewModel

    /**
     * Converts the screen pointer position into this panel's coordinates. If pointer info is
     * unavailable, for example in a headless environment, it returns without hiding anything.
     */
    private fun checkAndHideButtonsPanel() {
        val mousePointOnScreen = MouseInfo.getPointerInfo()?.location ?: return
        val mousePoint = Point(mousePointOnScreen)
        SwingUtilities.convertPointFromScreen(mousePoint, this)

        if (!contains(mousePoint)) {
            hideButtonsPanel()
        }
    }

    /**
     * Called by the list panel for every row except the hovered one. The diff stats are shown
     * again only while the file still has changes.
     */
    internal fun hideButtonsPanel() {
        buttonsPanel.isVisible = false
        if (vm.hasChanges(file)) {
            updateDiffStatsLabel()
        }
    }

    /** Puts the file's own icon (from its PSI file) in place of the file type's once it is read. */
    private suspend fun loadIconLabel(iconLabel: JLabel, panel: JPanel) {
        val icon = readAction { PsiManager.getInstance(vm.project).findFile(file)?.getIcon(0) } ?: return
        iconLabel.icon = icon
        panel.revalidate()
        panel.repaint()
    }

    protected fun removeItem() = vm.removeItem(file)

    protected abstract fun acceptChanges()
    protected abstract fun discardChanges()

    protected fun showDiff() = vm.showDiff(file)

    /**
     * Passes whether the file has changes, so FileUtil can choose between opening the file and
     * invoking the showDiff callback.
     */
    private fun openFileOrShowDiff() =
        FileUtil.openFileOrShowDiff(vm.project, file, vm.hasChanges(file)) {
            showDiff()
        }

    /**
     * The stats stay hidden in edit mode and whenever the view model returns none. A result that
     * destructures to 12 and 3 shows as "+12" and "-3".
     */
    private fun updateDiffStatsLabel() {
        val diffStats = vm.getDiffStats(file)

        if (diffStats == null || isEditMode()) {
            diffStatsPanel.isVisible = false
            return
        }

        val (additions, deletions) = diffStats

        addedLinesLabel.text = "+${additions}"
        deletedLinesLabel.text = "-${deletions}"

        diffStatsPanel.isVisible = true
    }
}
