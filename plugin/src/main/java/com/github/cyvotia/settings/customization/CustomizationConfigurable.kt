/*
 * Builds a settings page that stores no values of its own; each button either opens a
 * customization file through CustomizationFileService or opens a dialog for managing instruction
 * or prompt files. Every section offers a Workspace and a Global button, except the optional Chat
 * Agents section, which has only a Workspace button. Buttons that open a dialog first resolve a
 * Project, then close the focused settings dialog, and only then show the new dialog. Because
 * nothing is edited on the page itself, isModified and apply do no work.
 */
package com.github.cyvotia.settings.customization

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.customization.CustomizationFile
import com.github.cyvotia.customization.CustomizationFileService
import com.github.cyvotia.customization.dialog.CustomFileType
import com.github.cyvotia.customization.dialog.GlobalInstructionFilesDialog
import com.github.cyvotia.customization.dialog.WorkspaceInstructionFilesDialog
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.ui.component.Panel
import com.github.cyvotia.ui.dsl.description
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.titledSeparator
import com.github.cyvotia.util.ApplicationUtil
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.AlignX
import javax.swing.JComponent

class CustomizationConfigurable : Configurable {
    override fun getDisplayName(): String = CopilotBundleEx.CopilotInstructionsConfigurable.displayName

    /**
     * The panel is rebuilt on every call, so conditions such as the feature flag below are
     * evaluated each time the page is created rather than once per session.
     */
    override fun createComponent(): JComponent = Panel.panelBuilder {
        row { titledSeparator("Custom Instructions") { noGaps() } }
        row { label("Copilot Instructions") { gaps { medium { top() } } } }
        row { description("Configure custom instructions for GitHub Copilot to follow when generating code") { gaps { small { top() } } } }
        row {
            button("Workspace") {
                // Each button pair differs only in which CustomizationFile constant is passed, for
                // example copilotInstruction for Workspace and globalCopilotInstruction for
                // Global.
                CustomizationFileService.getInstance().open(CustomizationFile.copilotInstruction)
            }
            button("Global") {
                CustomizationFileService.getInstance().open(CustomizationFile.globalCopilotInstruction)
            }
        }
        row { label("Instruction Files") { gaps { medium { top() } } } }
        row { description("Configure .instructions.md files for specific file types or tasks") { gaps { small { top() } } } }
        row {
            button("Workspace") {
                // When no current project is found, the IDE's default project is used, so the
                // dialog always receives a non-null Project.
                val project = ApplicationUtil.findCurrentProject() ?: ProjectManager.getInstance().defaultProject
                closeSettingsDialog()
                WorkspaceInstructionFilesDialog(project, CustomFileType.INSTRUCTION).show()
            }
            button("Global") {
                val project = ApplicationUtil.findCurrentProject() ?: ProjectManager.getInstance().defaultProject
                closeSettingsDialog()
                // Unlike the Global prompt button below, this call passes no CustomFileType, so
                // the dialog's own default applies.
                GlobalInstructionFilesDialog(project).show()
            }
        }
        row { label("Git Commit Instructions") { gaps { medium { top() } } } }
        row { description("Configure custom instructions for GitHub Copilot to follow when generating commit messages") { gaps { small { top() } } } }
        row {
            button("Workspace") {
                CustomizationFileService.getInstance().open(CustomizationFile.gitCommitInstruction)
            }
            button("Global") {
                CustomizationFileService.getInstance().open(CustomizationFile.globalGitCommitInstruction)
            }
        }
        row { titledSeparator("Prompt Files") { gaps { large { top() } } } }
        row { description("Define reusable prompts for specific tasks") { gaps { small { top() } } } }
        row {
            button("Workspace") {
                val project = ApplicationUtil.findCurrentProject() ?: ProjectManager.getInstance().defaultProject
                closeSettingsDialog()
                // This is the same dialog as the Workspace instruction button, with only the file
                // type changed to PROMPT.
                WorkspaceInstructionFilesDialog(project, CustomFileType.PROMPT).show()
            }
            button("Global") {
                val project = ApplicationUtil.findCurrentProject() ?: ProjectManager.getInstance().defaultProject
                closeSettingsDialog()
                GlobalInstructionFilesDialog(project, CustomFileType.PROMPT).show()
            }
        }
        // The flag is read only while the component is built, so toggling it takes effect the next
        // time this page is created.
        if (FeatureFlagManager.isCustomAgentEnabled()) {
            row { titledSeparator("Chat Agents") { gaps { large { top() } } } }
            row { description("Define custom chat agents for Copilot Chat") { gaps { small { top() } } } }
            row {
                button("Workspace") {
                    CustomizationFileService.getInstance().open(CustomizationFile.agent)
                }
            }
            // A new AgentFilesTable is created for each component build and stretched to the full
            // row width.
            row { cell(AgentFilesTable().component).align(AlignX.FILL).gaps { small { top() } } }
        }
    }

    /**
     * Closes any open SettingsDialog that might be a parent of this dialog.
     * This is called before opening a new dialog from within a settings dialog.
     */
    private fun closeSettingsDialog() {
        // The safe call makes this a no-op when the focused component is not inside a settings
        // dialog.
        SettingsDialog.findInstanceFromFocus()?.close(DialogWrapper.OK_EXIT_CODE)
    }

    /**
     * Always false, so the Settings dialog never treats this page as having unsaved changes.
     */
    override fun isModified(): Boolean = false

    /**
     * There is nothing to persist, because all edits happen in the opened files and dialogs.
     */
    override fun apply() {}
}
