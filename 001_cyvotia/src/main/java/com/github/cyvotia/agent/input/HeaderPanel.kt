/*
 * Shows the header row of the agent's working set: a count of changed files, the total added and
 * deleted lines, and the Undo All and Keep All buttons. The label is refreshed from the view model
 * whenever a diff update arrives on the project message bus or the working-set subscription calls
 * updateLabel. The toolbar shows the two buttons only while the view model reports pending
 * updates. Each button confirms through a dialog unless the user has turned it off in the
 * settings. On confirmation, it applies or discards every change and then clears the view model's
 * items.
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
import javax.swing.JLabel
import javax.swing.border.EmptyBorder

class HeaderPanel : AbstractWorkingSetHeaderPanel {
    override val vm: CopilotAgentInputWorkingSetViewModel
    
    // Color labels for added/deleted stats
    private val addedLinesLabel: JLabel
    private val deletedLinesLabel: JLabel

    private var diffConnection: MessageBusConnection? = null

    override val acceptAllButton: JButton
    override val discardAllButton: JButton

    /**
     * Zero or one gives the singular form: 0 gives "0 file changed", 1 gives "1 file changed" and
     * 3 gives "3 files changed".
     */
    private val labelText: String
        get() = "$workingSetCount ${if (workingSetCount <= 1) "file" else "files"} changed"

    constructor(vm: CopilotAgentInputWorkingSetViewModel) : super(vm) {
        this.vm = vm
        
        // Both stat labels must exist before updateLabel runs below, since it writes their text.
        // The 8px left gap separates "+N" from the count, and the 4px gap separates "-N" from
        // "+N".
        addedLinesLabel = JLabel("").apply {
            foreground = Style.Colors.AddedLinesColor
            border = EmptyBorder(0, 8, 0, 0) // padding: left 8
        }
        deletedLinesLabel = JLabel("").apply {
            foreground = Style.Colors.DeletedLinesColor
            border = EmptyBorder(0, 4, 0, 0)
        }

        subscribeToWorkingSetEvents()
        subscribeToDiffEvents()
        // Fills the label once now, so it shows the current working set before any event arrives.
        updateLabel() // Initialize label text and stats
        initializeUI()

        // The stat labels are added after initializeUI, so they sit after whatever that call
        // placed in labelPanel.
        labelPanel.add(addedLinesLabel)
        labelPanel.add(deletedLinesLabel)

        // Remove the border from the header panel
        border = BorderFactory.createEmptyBorder(0, 0, 0, 0)

        // Initialize buttons
        acceptAllButton = JButton("Keep All").apply {
            // The default style marks Keep All as the primary button, while Undo All below is
            // drawn transparent.
            ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            putClientProperty("ActionToolbar.smallVariant", true)
            addActionListener {
                val settings = CopilotAgentUserSettings.getInstance()
                // This setting is true once the user ticks the dialog's do-not-ask box, so the
                // changes are then kept without asking.
                if (settings.suppressAcceptAllWarning) {
                    vm.acceptAllChanges()
                    vm.clearItems()
                    return@addActionListener
                }
                // The two lambdas let the dialog's checkbox read and write
                // suppressAcceptAllWarning. ask returns true only when Keep All is chosen.
                val result = MessageDialogBuilder
                    .okCancel(
                        "Keep All Changes?",
                        "AI-generated changes may be incorrect.\nPlease review them before saving."
                    )
                    .yesText("Keep All")
                    .noText("Cancel")
                    .doNotAsk(
                        DoNotAskOptionUtils(
                            { settings.suppressAcceptAllWarning },
                            { settings.suppressAcceptAllWarning = it },
                        )
                    )
                    .icon(Messages.getQuestionIcon())
                    .ask(vm.project)
                // All changes are accepted first, then the items are cleared, which empties the
                // working set shown here.
                if (result) {
                    vm.acceptAllChanges()
                    vm.clearItems()
                }
            }
        }
        discardAllButton = JButton("Undo All").apply {
            putClientProperty("ActionToolbar.smallVariant", true)
            isOpaque = false
            isContentAreaFilled = false
            addActionListener {
                val settings = CopilotAgentUserSettings.getInstance()
                if (settings.suppressDiscardAllWarning) {
                    vm.discardAllChanges()
                    vm.clearItems()
                    return@addActionListener
                }
                // Read before the dialog, only for its message, with the same singular rule: 1
                // gives "1 file" and 4 gives "4 files".
                val itemCount = vm.itemsCount
                val result = MessageDialogBuilder
                    .okCancel(
                        "Undo All Changes?",
                        "This will undo all Copilot Agent edits in $itemCount ${if (itemCount <= 1) "file" else "files"}.\nDo you still want to undo?"
                    )
                    .yesText("Yes, Undo")
                    .noText("Cancel")
                    .doNotAsk(
                        DoNotAskOptionUtils(
                            { settings.suppressDiscardAllWarning },
                            { settings.suppressDiscardAllWarning = it },
                        )
                    )
                    .icon(Messages.getQuestionIcon())
                    .ask(vm.project)
                // A cancelled dialog leaves both the changes and the items untouched.
                if (result) {
                    vm.discardAllChanges()
                    vm.clearItems()
                }
            }
        }
    }

    /**
     * The connection has vm.project as its parent disposable, so it is dropped when the project is
     * disposed. The file argument is ignored: any diff update recomputes the totals over all
     * items.
     */
    private fun subscribeToDiffEvents() {
        // Connect to the message bus and subscribe to diff events for all files
        val connection = vm.project.messageBus.connect(vm.project)
        diffConnection = connection
        connection.subscribe(
            DiffEventListener.TOPIC,
            object : DiffEventListener {
                override fun onDiffUpdated(file: VirtualFile) {
                    // Update the header panel when any diff is updated
                    updateLabel()
                }

            })
    }

    override fun addNotify() {
        super.addNotify()
        if (diffConnection == null) {
            subscribeToDiffEvents()
            updateLabel()
        }
    }

    override fun removeNotify() {
        diffConnection?.disconnect()
        diffConnection = null
        super.removeNotify()
    }

    /**
     * The totals come as a pair of added and deleted lines. For example, (12, 3) shows "+12" and
     * "-3", (0, 5) shows "+0" and "-5", and (0, 0) hides both labels.
     */
    override fun updateLabel() {
        label.text = labelText

        // Update diff stats colors in labels - accumulate stats for all items
        val totalDiffStats = vm.getTotalDiffStats()
        val totalAdded = totalDiffStats.first
        val totalDeleted = totalDiffStats.second

        if (totalAdded > 0 || totalDeleted > 0) {
            addedLinesLabel.text = "+$totalAdded"
            addedLinesLabel.isVisible = true
            deletedLinesLabel.text = "-$totalDeleted"
            deletedLinesLabel.isVisible = true
        } else {
            addedLinesLabel.isVisible = false
            deletedLinesLabel.isVisible = false
        }
    }

    /**
     * The toolbar is rebuilt on every call, so buttons are never added twice. Undo All is added
     * before Keep All, which places Keep All on the right. Pinning the minimum size to the
     * preferred size keeps the layout from squeezing the buttons, and revalidate and repaint are
     * needed because the children changed.
     */
    override fun updateToolbar() {
        toolbarPanel.removeAll()
        if (vm.hasPendingUpdates) {
            toolbarPanel.add(discardAllButton)
            toolbarPanel.add(acceptAllButton)
        }
        // Make the toolbarPanel's size fit its content
        toolbarPanel.minimumSize = toolbarPanel.preferredSize
        this.revalidate()
        this.repaint()
    }
}
