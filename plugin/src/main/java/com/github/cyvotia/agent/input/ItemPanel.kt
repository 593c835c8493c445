/*
 * Draws one working-set row: a status dot, file icon and name link on the left, an optional
 * relative-path link beside them, and action buttons on the right. The row starts with only the
 * remove button. An ItemUpdated event for its own file turns the name bold, shows the dot and
 * swaps in accept, discard, diff and remove buttons, and ItemUpdateResolved puts the plain state
 * back. Every button and link forwards this row's file to the view model, so the row holds no
 * working-set state of its own beyond its look.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.ui.AbstractCopilotWorkingSetViewModel
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor
import com.intellij.ui.components.ActionLink
import com.intellij.util.application

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font

import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel

class ItemPanel(private val vm: CopilotAgentInputWorkingSetViewModel, val file: VirtualFile) : JPanel() {
    private val filePanel = JPanel().apply {
        layout = BorderLayout(0, 0)
    }

    private val buttonsPanel = JPanel().apply {
        layout = FlowLayout(FlowLayout.RIGHT, 0, 0)
    }

    /**
     * Shown in both button states. Clicking only calls removeItem; this panel never detaches
     * itself from its parent.
     */
    private val removeButton = actionButton(
        object : AnAction("Remove File...", "Remove file from working set", CopilotIcons.CopilotEdits.RemoveWorkingItem) {
            override fun getActionUpdateThread(): ActionUpdateThread {
                return ActionUpdateThread.EDT
            }

            override fun actionPerformed(event: AnActionEvent) {
                vm.removeItem(file)
            }
        }
    )

    private val acceptButton = actionButton(
        object : AnAction("Accept", "Accept changes", AllIcons.Actions.Checked) {
            override fun getActionUpdateThread(): ActionUpdateThread {
                return ActionUpdateThread.EDT
            }

            // Changes are accepted first and only then is the file taken out of the working set.
            // Discard below follows the same order.
            override fun actionPerformed(event: AnActionEvent) {
                vm.acceptChanges(file)
                vm.removeItem(file)
            }
        }
    )

    private val discardButton = actionButton(
        object : AnAction("Discard", "Discard changes", AllIcons.Actions.Undo) {
            override fun getActionUpdateThread(): ActionUpdateThread {
                return ActionUpdateThread.EDT
            }

            override fun actionPerformed(event: AnActionEvent) {
                vm.discardChanges(file)
                vm.removeItem(file)
            }
        }
    )

    private val diffButton = actionButton(
        object : AnAction("Diff", "Show changes", AllIcons.Actions.Diff) {
            override fun getActionUpdateThread(): ActionUpdateThread {
                return ActionUpdateThread.EDT
            }

            override fun actionPerformed(e: AnActionEvent) {
                vm.showDiff(file)
            }
        }
    )

    private val fileNameLink = run {
        val fileName = file.name
        // Passes hasChanges as read at click time, not at construction, together with a callback
        // that opens the diff view.
        ActionLink(fileName) {
            FileUtil.openFileOrShowDiff(vm.project, file, vm.hasChanges(file)) {
                vm.showDiff(file)
            }
        }.apply {
            border = Style.Borders.WorkingSetPathBorder
        }
    }
    /**
     * Null when getRelativePath returns null. In that case no path panel is built and the row
     * shows only the name.
     */
    private val pathLink = FileUtil.getRelativePath(file)?.let { displayPath ->
        ActionLink(displayPath) {
            FileUtil.openFileOrShowDiff(vm.project, file, vm.hasChanges(file)) {
                vm.showDiff(file)
            }
        }.apply {
            foreground = JBColor.namedColor("Component.infoForeground", Style.Colors.GREY)
            border = Style.Borders.WorkingSetPathBorder
            // Falls back to the raw VirtualFile path when getFullPath gives null.
            toolTipText = FileUtil.getFullPath(file) ?: file.path
        }
    }
    /**
     * Stays hidden until an ItemUpdated event for this file makes it visible.
     */
    private val statusDot = JLabel("●").apply {
        foreground = JBColor.namedColor("Component.infoForeground", Style.Colors.GREY)
        font = font.deriveFont(8f)
        isVisible = false
        border = Style.Borders.WorkingSetStatusDotBorder
    }

    init {
        // Layout
        layout = BorderLayout()
        alignmentX = Component.LEFT_ALIGNMENT

        val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply {
            // The icon lookup runs inside a read action, which platform file access requires.
            val icon = application.runReadAction<Icon> {
                FileUtil.getFileIcon(vm.project, file.name)
            }
            add(statusDot)
            add(JLabel(icon))
            add(fileNameLink)
        }
        // The path link is wrapped in its own panel
        val pathPanel = pathLink?.let { linkPath ->
            JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false
                add(linkPath)
            }
        }

        filePanel.add(leftPanel, BorderLayout.WEST)
        if (pathPanel != null) {
            filePanel.add(pathPanel, BorderLayout.CENTER)
        }

        buttonsPanel.add(removeButton)
        // Fixes the minimum size to the one-button preferred size so the remove button is not
        // squeezed out when the row narrows. This size is never recalculated when the four-button
        // set is swapped in.
        buttonsPanel.minimumSize = buttonsPanel.preferredSize

        add(filePanel, BorderLayout.CENTER)
        add(buttonsPanel, BorderLayout.EAST)

        // Subscribe to topics
        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdated) { updatedFile, _ ->
            if (updatedFile != file) return@subscribe
            // The file check runs on the publishing thread. Only matching events touch Swing, and
            // they do so on the EDT. The event's second value is ignored.
            runInEdt {
                fileNameLink.font = Font(fileNameLink.font.name, Font.BOLD, fileNameLink.font.size)
                statusDot.isVisible = true
                // Turning opacity on lets the row's background show, marking the changed file.
                isOpaque = true
                buttonsPanel.run {
                    // Clearing first means repeated updates never duplicate buttons. Remove stays
                    // last.
                    removeAll()
                    add(acceptButton)
                    add(discardButton)
                    add(diffButton)
                    add(removeButton)
                }
                this@ItemPanel.revalidate()
                this@ItemPanel.repaint()
            }
        }

        // Reverses each step of the ItemUpdated handler: plain font, hidden dot, transparent
        // background and the remove button alone.
        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdateResolved) { resolvedFile ->
            if (resolvedFile != file) return@subscribe
            runInEdt {
                fileNameLink.font = Font(fileNameLink.font.name, Font.PLAIN, fileNameLink.font.size)
                statusDot.isVisible = false
                isOpaque = false
                buttonsPanel.run {
                    removeAll()
                    add(removeButton)
                }

                this@ItemPanel.revalidate()
                this@ItemPanel.repaint()
            }
        }
    }
}
