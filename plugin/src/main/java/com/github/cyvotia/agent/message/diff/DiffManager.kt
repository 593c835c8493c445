/*
 * Attaches a diff view to one agent message and keeps its wrapper panel. initializeDiff builds the
 * apply-all and open-in-tab controls, wraps them with the container in a hidden panel, and appends
 * it to the message contents before asking for a re-render. setDiffPanelVisibility later shows or
 * hides that panel. The onShowCode and onDiffAccepted callbacks fire both when apply-all is
 * pressed and when the side-by-side viewer runs out of changes.
 */
package com.github.cyvotia.agent.message.diff

import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.message.codeblock.diff.DiffControlsComponent
import com.github.cyvotia.chat.message.codeblock.diff.DiffPanelContainer
import com.github.cyvotia.style.Style
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.tools.util.base.DiffViewerListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class DiffManager(
    private val project: Project,
    private val message: CopilotAgentMessage,
    private val onShowCode: () -> Unit,
    private val onDiffAccepted: () -> Unit,
    private val onRenderContents: () -> Unit,
) {
    /**
     * Set on the first initializeDiff call, and it is what hasDiff reports.
     */
    private var diffComponent: DiffPanelContainer? = null
    private var diffPanel: JPanel? = null

    fun hasDiff(): Boolean = diffComponent != null

    fun initializeDiff(component: DiffPanelContainer) {
        // Only the first call has any effect, and later containers are ignored.
        if (diffComponent != null) return

        // The container is stored before the fullDiff check, so a message without a full diff
        // still counts as having a diff but gets no panel.
        diffComponent = component
        val fullDiff = message.fullDiff ?: return
        val updatedDocuments = fullDiff.updatedDocuments

        ApplicationManager.getApplication().runWriteAction(Runnable {
            // Create diff control buttons
            val applyAllButton = DiffActionFactory.createApplyAllButton(component) {
                onShowCode()
                onDiffAccepted()
            }

            val openInTabButton = DiffActionFactory.createOpenInTabButton(
                project,
                fullDiff.editor,
                updatedDocuments
            )

            // Create diff controls
            val diffControls = DiffControlsComponent(
                arrayOf(applyAllButton, openInTabButton),
                component.getDiffPicker() as JComponent
            )

            // Create wrapper panel
            diffPanel = JPanel(BorderLayout()).apply {
                add(diffControls, BorderLayout.NORTH)
                add(component, BorderLayout.CENTER)
                border = Style.Borders.CodeBlockOuterBorderNoVerticals
                isVisible = false // Initially hidden
            }

            // The non-null assertion holds because diffPanel was assigned just above.
            message.contents.add(MessageContent.Diff(diffPanel!!))
            onRenderContents()

            // Set up listeners
            setupDiffListeners(component)
        })
    }

    private fun setupDiffListeners(component: DiffPanelContainer) {
        // Handle case when all changes are removed
        component.sideBySideDiffViewer?.let { viewer ->
            (viewer as SimpleDiffViewer).addListener(object : DiffViewerListener() {
                private var fired = false

                override fun onAfterRediff() {
                    // Once the side-by-side viewer has no changes left, the listener unregisters
                    // itself on the event thread and reports acceptance, so it fires at most once.
                    if (!fired && viewer.diffChanges.isEmpty()) {
                        fired = true
                        ApplicationManager.getApplication().invokeLater {
                            viewer.removeListener(this)
                            onShowCode()
                            onDiffAccepted()
                        }
                    }
                }
            })
        }

        component.unifiedDiffViewer?.let { viewer ->
            (viewer as UnifiedDiffViewer).addListener(object :
                DiffViewerListener() {
                override fun onAfterRediff() {
                    // Nothing is done for the unified viewer
                }
            })
        }
    }

    /**
     * Does nothing before a panel has been built, including when the message had no full diff.
     */
    fun setDiffPanelVisibility(visible: Boolean) {
        diffPanel?.isVisible = visible
    }
}
