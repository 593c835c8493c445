/*
 * Builds an IDE settings page for Copilot customization files. It covers instructions, instruction
 * files, commit-message instructions, prompts and, when a feature flag allows, chat agents, mostly
 * in a workspace and a global scope. createComponent builds the panel and hands it to
 * SignedInConfigurableHelper.wrapWithSignInCheck, which supplies the component that is returned.
 * Each button passes one CustomizationFile value to CustomizationFileService.instance.open. The
 * page holds no editable state, so isModified and apply have nothing to track.
 */
package com.github.cyvotia.settings.customization

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.customization.CustomizationFile
import com.github.cyvotia.customization.CustomizationFileService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.settings.SignedInConfigurableHelper
import com.github.cyvotia.ui.component.Panel
import com.github.cyvotia.ui.dsl.description
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.openapi.options.Configurable
import com.intellij.ui.dsl.builder.AlignX
import javax.swing.JComponent

class CustomizationConfigurable : Configurable {
    override fun getDisplayName(): String = CopilotBundleEx.CopilotInstructionsConfigurable.displayName

    /**
     * createMainPanel is evaluated before wrapWithSignInCheck is called, so the whole panel,
     * including any AgentFilesTable, is built on every createComponent call, whatever the wrapper
     * then shows.
     */
    override fun createComponent(): JComponent = SignedInConfigurableHelper.wrapWithSignInCheck(createMainPanel())

    private fun createMainPanel(): JComponent {
        return Panel.panelBuilder {
            // Custom Instructions Section
            row {
                // noGaps keeps the first separator flush with the top of the page, while the later
                // separators take a large top gap to set their sections apart.
                titledSeparator("Custom Instructions") { noGaps() }
            }
            row {
                // Each sub-heading label takes a medium top gap and its description a small one,
                // giving every group the same label, description and buttons spacing.
                label("Copilot Instructions") { gaps { medium { top() } } }
            }
            row {
                description("Configure custom instructions for GitHub Copilot to follow when generating code") {
                    gaps { small { top() } }
                }
            }
            row {
                button("Workspace") {
                    // The service instance is looked up inside the click handler, so it is
                    // resolved when the button is pressed rather than when the panel is built.
                    CustomizationFileService.instance.open(CustomizationFile.copilotInstruction)
                }
                button("Global") {
                    CustomizationFileService.instance.open(CustomizationFile.globalCopilotInstruction)
                }
            }
            row {
                label("Instruction Files") { gaps { medium { top() } } }
            }
            row {
                description("Configure .instructions.md files for specific file types or tasks") {
                    gaps { small { top() } }
                }
            }
            row {
                button("Workspace") {
                    CustomizationFileService.instance.open(CustomizationFile.customInstruction)
                }
                button("Global") {
                    CustomizationFileService.instance.open(CustomizationFile.globalCustomInstruction)
                }
            }

            // Git Commit Instructions Section
            row {
                label("Git Commit Instructions") { gaps { medium { top() } } }
            }
            row {
                description("Configure custom instructions for GitHub Copilot to follow when generating commit messages") {
                    gaps { small { top() } }
                }
            }
            row {
                button("Workspace") {
                    CustomizationFileService.instance.open(CustomizationFile.gitCommitInstruction)
                }
                button("Global") {
                    CustomizationFileService.instance.open(CustomizationFile.globalGitCommitInstruction)
                }
            }

            // Prompt Files Section
            row {
                titledSeparator("Prompt Files") { gaps { large { top() } } }
            }
            row {
                description("Define reusable prompts for specific tasks") {
                    gaps { small { top() } }
                }
            }
            row {
                button("Workspace") {
                    CustomizationFileService.instance.open(CustomizationFile.prompt)
                }
                button("Global") {
                    CustomizationFileService.instance.open(CustomizationFile.globalPrompt)
                }
            }

            // Chat Agent Section
            if (FeatureFlagManager.isCustomAgentEnabled) {
                row {
                    titledSeparator("Chat Agents") { gaps { large { top() } } }
                }
                row {
                    description("Define custom chat agents for Copilot Chat") {
                        gaps { small { top() } }
                    }
                }
                // The agents section offers only a workspace button, with no global counterpart.
                row {
                    button("Workspace") {
                        CustomizationFileService.instance.open(CustomizationFile.agent)
                    }
                }
                row {
                    // A new AgentFilesTable is created for each panel build, and its component is
                    // stretched to the full row width.
                    cell(AgentFilesTable().component)
                        .align(AlignX.FILL)
                        .gaps { small { top() } }
                }
            }
        }
    }

    /**
     * Always false because nothing on this page is edited in place; edits happen in the opened
     * files, so apply has nothing to save.
     */
    override fun isModified(): Boolean = false

    override fun apply() { }
}
