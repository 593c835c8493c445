/*
 * Builds the two toolbar buttons for an inline diff panel. The apply-all button applies every
 * remaining change with Side.RIGHT inside one write command and then runs its callback later. Its
 * enabled state follows whether the currently shown viewer still has changes, and listeners on
 * both viewers refresh it after each rediff. The open-in-tab button shows the first updated
 * document's text against the editor's file through BuiltInDiffService.
 */
package com.github.cyvotia.agent.message.diff

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.message.codeblock.diff.DiffPanelContainer
import com.github.cyvotia.diff.BuiltInDiffService
import com.github.cyvotia.ui.component.actionButton
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.tools.util.base.DiffViewerListener
import com.intellij.diff.util.Side
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

object DiffActionFactory {

    fun createApplyAllButton(
        diffComponent: DiffPanelContainer,
        onApplyAll: () -> Unit,
    ): ActionButton {
        val action = object : AnAction(
            CopilotBundle.get("copilot.chat.inline.apply.all.diffs.action"),
            CopilotBundle.get("copilot.chat.inline.apply.all.diffs.action.description"),
            AllIcons.Diff.ApplyNotConflictsRight
        ) {
            override fun actionPerformed(e: AnActionEvent) {
                // The project may be null if the editor has none, and it is passed to the write
                // command as is.
                val project = diffComponent.editor.project
                WriteCommandAction.runWriteCommandAction(project) {
                    // Only the viewer for the view currently on screen is applied, so the hidden
                    // view's changes are not touched by this call.
                    when (diffComponent.currentView) {
                        DiffPanelContainer.DiffView.SIDE_BY_SIDE -> {
                            val viewer = diffComponent.sideBySideDiffViewer as SimpleDiffViewer
                            // The list is copied first because replacing a change can alter the
                            // viewer's change list while it is being iterated.
                            viewer.diffChanges.toList().forEach { change ->
                                viewer.replaceChange(change, Side.RIGHT)
                            }
                        }

                        DiffPanelContainer.DiffView.UNIFIED -> {
                            val viewer = diffComponent.unifiedDiffViewer as UnifiedDiffViewer
                            // In the unified viewer diffChanges may be null, and then nothing is
                            // applied.
                            viewer.diffChanges?.toList()?.forEach { change ->
                                viewer.replaceChange(change, Side.RIGHT)
                            }
                        }
                    }
                }

                // The callback is posted to run after the write command has finished, so it
                // observes the documents already updated.
                ApplicationManager.getApplication().invokeLater {
                    onApplyAll()
                }
            }

            // Safe casts are used here, so a missing viewer counts as "no changes" and the button
            // is disabled instead of failing.
            override fun update(e: AnActionEvent) {
                val hasChanges = when (diffComponent.currentView) {
                    DiffPanelContainer.DiffView.SIDE_BY_SIDE -> {
                        val viewer = diffComponent.sideBySideDiffViewer as? SimpleDiffViewer
                        viewer?.diffChanges?.isNotEmpty() == true
                    }

                    DiffPanelContainer.DiffView.UNIFIED -> {
                        val viewer = diffComponent.unifiedDiffViewer as? UnifiedDiffViewer
                        viewer?.diffChanges?.isNotEmpty() == true
                    }
                }

                e.presentation.isEnabled = hasChanges
            }
        }

        // The listeners below capture this button so they can refresh its enabled state.
        val button = actionButton(action)

        // Add listeners to update button state when diff changes
        diffComponent.sideBySideDiffViewer?.let { viewer ->
            (viewer as SimpleDiffViewer).addListener(object : DiffViewerListener() {
                // Each rediff re-runs update, so the button disables itself once the last change
                // is applied, for example after going from one change to zero.
                override fun onAfterRediff() {
                    button.update()
                }
            })
        }

        diffComponent.unifiedDiffViewer?.let { viewer ->
            (viewer as UnifiedDiffViewer).addListener(object :
                DiffViewerListener() {
                override fun onAfterRediff() {
                    button.update()
                }
            })
        }

        return button
    }

    fun createOpenInTabButton(
        project: Project,
        editor: Editor,
        updatedDocuments: List<UpdatedDocument>,
    ): ActionButton {
        val action = object : AnAction(
            CopilotBundle.get("copilot.chat.inline.open.diff.tab.action"),
            CopilotBundle.get("copilot.chat.inline.open.diff.tab.action.description"),
            CopilotIcons.Expand
        ) {
            override fun actionPerformed(e: AnActionEvent) {
                // Without a backing file there is nothing to compare against, so the click does
                // nothing.
                val file = editor.virtualFile ?: return
                // Only the first updated document is shown, and an empty list makes the click a
                // no-op.
                val updatedDocument = updatedDocuments.firstOrNull() ?: return

                BuiltInDiffService.getInstance(project).showDiff(
                    file,
                    updatedDocument.text,
                    null,
                    true
                )
            }
        }

        return actionButton(action)
    }
}
