/*
 * Shows a header for the agent working set: a "N files changed" label with added and deleted line
 * totals, plus Keep All and Undo All buttons while the view model has pending updates. The line
 * totals come from vm.getTotalDiffStats and are refreshed on every DiffEventListener event through
 * a project message bus connection. That connection is held in diffConnection, dropped in
 * removeNotify and re-created in addNotify. Each button can ask for confirmation first, which user
 * settings can suppress, then runs the bulk action on the view model and clears its items.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.settings.CopilotAgentUserSettings
import com.github.cyvotia.agent.ui.AbstractWorkingSetHeaderPanel
import com.github.cyvotia.diff.DiffEventListener
import com.github.cyvotia.style.Style
import com.github.cyvotia.util.DoNotAskOptionUtils
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.ui.MessageDialogBuilder
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ClientProperty
import com.intellij.util.messages.MessageBusConnection
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.border.EmptyBorder

/**
 * Agent-specific header panel.
 * Shows the changed-file count with added/deleted line totals and a toolbar with
 * "Keep All" / "Undo All" bulk action buttons for agent-edited files.
 */
class HeaderPanel(
    override val vm: CopilotAgentInputWorkingSetViewModel
) : AbstractWorkingSetHeaderPanel(vm) {

    // Added lines label
    private val addedLinesLabel = JLabel("").apply {
        foreground = Style.Colors.AddedLinesColor
        border = EmptyBorder(0, 8, 0, 0)
    }

    // Deleted lines label
    private val deletedLinesLabel = JLabel("").apply {
        foreground = Style.Colors.DeletedLinesColor
        border = EmptyBorder(0, 4, 0, 0)
    }

    private var diffConnection: MessageBusConnection? = null

    /**
     * Subscribing here keeps the totals live before the first addNotify, and because
     * diffConnection is then set, addNotify does not subscribe a second time.
     */
    init {
        subscribeToWorkingSetEvents()

        // Refresh the line totals whenever a diff is updated
        subscribeToDiffEvents()

        updateLabel()
        initializeUI()
        labelPanel.add(addedLinesLabel)
        labelPanel.add(deletedLinesLabel)
        border = BorderFactory.createEmptyBorder(2, 0, 2, 0)
    }

    // Keep all button (agent uses "Keep" not "Accept All")
    override val acceptAllButton = JButton("Keep All").apply {
        ClientProperty.put(this as JComponent, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
        putClientProperty("ActionToolbar.smallVariant", true)
        addActionListener {
            val settings = CopilotAgentUserSettings.getInstance()
            // The confirmation is skipped when the suppress flag is set; otherwise the dialog's
            // do-not-ask checkbox reads and writes that same flag, and Cancel leaves the changes
            // and items untouched.
            if (settings.suppressAcceptAllWarning || MessageDialogBuilder.okCancel(
                    "Keep All Changes?",
                    "AI-generated changes may be incorrect.\nPlease review them before saving."
                )
                    .yesText("Keep All")
                    .noText("Cancel")
                    .doNotAsk(DoNotAskOptionUtils({ settings.suppressAcceptAllWarning }) { settings.suppressAcceptAllWarning = it })
                    .icon(Messages.getQuestionIcon())
                    .ask(vm.project)
            ) {
                // The accept runs first, and then clearItems empties the view model's items.
                vm.acceptAllChanges()
                // Remove items after accepting all changes
                vm.clearItems()
            }
        }
    }

    // Discard all button (agent uses "Undo" not "Discard All")
    override val discardAllButton = JButton("Undo All").apply {
        putClientProperty("ActionToolbar.smallVariant", true)
        isOpaque = false
        isContentAreaFilled = false
        addActionListener {
            val settings = CopilotAgentUserSettings.getInstance()
            // The message uses "file" when vm.itemsCount is 0 or 1, and as with Keep All, the
            // dialog is bypassed when the matching suppress flag is set.
            if (settings.suppressDiscardAllWarning || MessageDialogBuilder.okCancel(
                    "Undo All Changes?",
                    "This will undo all Copilot Agent edits in ${vm.itemsCount} ${if (vm.itemsCount <= 1) "file" else "files"}.\nDo you still want to undo?"
                )
                    .yesText("Yes, Undo")
                    .noText("Cancel")
                    .doNotAsk(DoNotAskOptionUtils({ settings.suppressDiscardAllWarning }) { settings.suppressDiscardAllWarning = it })
                    .icon(Messages.getQuestionIcon())
                    .ask(vm.project)
            ) {
                vm.discardAllChanges()
                // Remove items after discarding all changes
                vm.clearItems()
            }
        }
    }

    private fun subscribeToDiffEvents() {
        // The connection is disposed with the project, and removeNotify disconnects it earlier for
        // this panel.
        vm.project.messageBus.connect(vm.project).also { diffConnection = it }.subscribe(
            DiffEventListener.TOPIC,
            object : DiffEventListener {
                // An update to any file recomputes the totals for the whole set; the file argument
                // is not used.
                override fun onDiffUpdated(file: VirtualFile) {
                    updateLabel()
                }
            }
        )
    }

    override fun addNotify() {
        super.addNotify()
        // diffConnection is null only after removeNotify, so re-attaching subscribes again and
        // refreshes totals that may have changed while the panel was detached.
        if (diffConnection == null) {
            subscribeToDiffEvents()
            updateLabel()
        }
    }

    override fun removeNotify() {
        // Disconnecting on detach stops a hidden panel from reacting to diff events, and clearing
        // the field lets addNotify reconnect.
        diffConnection?.disconnect()
        diffConnection = null
        super.removeNotify()
    }

    /**
     * The count comes from workingSetCount in the base panel, and 0 and 1 both read as "file", as
     * in "1 file changed" against "3 files changed".
     */
    private val labelText: String
        get() = "$workingSetCount ${if (workingSetCount <= 1) "file" else "files"} changed"

    override fun updateLabel() {
        label.text = labelText
        label.toolTipText = labelText

        val (addedLines, deletedLines) = vm.getTotalDiffStats()
        // Both labels show when either total is non-zero, so 5 added and 0 deleted reads "+5 -0";
        // when both totals are zero, both labels are hidden.
        if (addedLines > 0 || deletedLines > 0) {
            addedLinesLabel.text = "+$addedLines"
            addedLinesLabel.isVisible = true
            deletedLinesLabel.text = "-$deletedLines"
            deletedLinesLabel.isVisible = true
        } else {
            addedLinesLabel.isVisible = false
            deletedLinesLabel.isVisible = false
        }
    }

    override fun updateToolbar() {
        // The toolbar is rebuilt from scratch on each call, so the buttons appear only while
        // vm.hasPendingUpdates is true.
        toolbarPanel.removeAll()
        if (vm.hasPendingUpdates) {
            toolbarPanel.add(acceptAllButton)
            toolbarPanel.add(discardAllButton)
        }
        // Pinning the minimum size to the preferred size stops layouts that honour minimum size
        // from shrinking the toolbar below its buttons, and revalidate and repaint apply the
        // changed children.
        toolbarPanel.minimumSize = toolbarPanel.preferredSize
        revalidate()
        repaint()
    }
}
