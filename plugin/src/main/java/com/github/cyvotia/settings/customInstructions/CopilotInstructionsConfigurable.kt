/*
 * Builds an IDE settings page that holds no editable values and only offers buttons that open or
 * create Copilot instruction and prompt files through the file service. The panel is laid out top
 * to bottom in four sections, each with a heading or label, a description and a row of buttons.
 * Each button fetches the service instance inside its action, so the page keeps no reference to
 * it. Because no state is kept, the page reports itself unmodified and applying it does nothing.
 */
package com.github.cyvotia.settings.customInstructions

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.copilotInstructions.service.CopilotInstructionsFileService
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.dsl.description
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.openapi.options.Configurable
import javax.swing.JComponent

class CopilotInstructionsConfigurable : Configurable {
    override fun getDisplayName(): String = CopilotBundleEx.CopilotInstructionsConfigurable.displayName

    override fun createComponent(): JComponent {
        return panelBuilder {
            // Custom Instructions
            row {
                // The first separator drops its gaps so the page starts flush, while later labels
                // add medium top gaps and descriptions small ones to group each section.
                titledSeparator("Custom Instructions") { noGaps() }
            }
            row {
                label("Copilot Instructions") { gaps { medium { top() } } }
            }
            row {
                description("Configure custom instructions for GitHub Copilot to follow when generating code") { gaps { small { top() } } }
            }
            row {
                // Workspace buttons call open-or-create methods while Global buttons call plain
                // open methods, so any difference in file creation lies in the service.
                button("Workspace") { CopilotInstructionsFileService.getInstance().openOrCreateWorkspaceCopilotInstructionsFile() }
                button("Global") { CopilotInstructionsFileService.getInstance().openCopilotInstructionsFile() }
            }

            // Instruction Files
            row {
                label("Instruction Files") { gaps { medium { top() } } }
            }
            row {
                description("Configure .instructions.md files for specific file types or tasks") { gaps { small { top() } } }
            }
            row {
                button("Workspace") { CopilotInstructionsFileService.getInstance().openOrCreateInstructionFile() }
            }

            // Git Commit Instructions
            row {
                label("Git Commit Instructions") { gaps { medium { top() } } }
            }
            row {
                description("Configure custom instructions for GitHub Copilot to follow when generating commit messages") { gaps { small { top() } } }
            }
            row {
                button("Workspace") { CopilotInstructionsFileService.getInstance().openOrCreateWorkspaceGitCommitInstructionsFile() }
                button("Global") { CopilotInstructionsFileService.getInstance().openGitCommitInstructionsFile() }
            }

            // Prompt Files
            row {
                // The second separator takes a large top gap to set the prompt section apart from
                // the instruction sections above it.
                titledSeparator("Prompt Files") { gaps { large { top() } } }
            }
            row {
                description("Define reusable prompts for specific tasks") { gaps { small { top() } } }
            }
            row {
                button("Workspace") { CopilotInstructionsFileService.getInstance().openOrCreatePromptFile() }
            }
        }
    }

    /**
     * Always false, so the settings dialog never sees pending changes here, and apply has nothing
     * to save.
     */
    override fun isModified(): Boolean = false

    override fun apply() {}
}
