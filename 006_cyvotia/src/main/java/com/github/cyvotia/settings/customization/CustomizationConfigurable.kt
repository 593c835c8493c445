/*
 * Builds a settings page where the user opens instruction, prompt and agent files at workspace or
 * global scope, and sets four flags for AGENTS.md and CLAUDE.md files and their nested variants.
 * The four public booleans hold the page's unsaved values. reset copies them in from the
 * application settings, the checkboxes are bound to them, isModified compares them with the stored
 * settings, and apply writes them back. apply sends telemetry for the changed flags before it
 * overwrites the stored values, and it notifies the language server only when a flag actually
 * differs. The prompt-file and chat-agent sections depend on managed feature flags, which are read
 * when the panel is built.
 */
package com.github.cyvotia.settings.customization

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.customization.CustomizationFile
import com.github.cyvotia.customization.CustomizationFileService
import com.github.cyvotia.featureflags.ManagedCopilotFeature
import com.github.cyvotia.featureflags.ManagedFeatureService
import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.mstelemetry.MsTelemetryService
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotApplicationState
import com.github.cyvotia.settings.CopilotSettingsHelper
import com.github.cyvotia.settings.SettingsUiUtils
import com.github.cyvotia.ui.component.Panel.panelBuilder
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.description
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.openapi.options.Configurable
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.components.JBCheckBox

import javax.swing.JComponent

class CustomizationConfigurable : Configurable {
    /**
     * These four fields are the unsaved copy of the settings. The checkboxes are bound to them by
     * property reference, so the UI reads and writes these fields and never the stored settings
     * directly.
     */
    var useAgentsMdFile: Boolean = false
    var useNestedAgentsMdFiles: Boolean = false
    var useClaudeMdFile: Boolean = false
    var useNestedClaudeMdFiles: Boolean = false

    /**
     * Set when createComponent runs and null before that. While it is null, reset passes null to
     * resetDialogPanels.
     */
    private var configComponent: JComponent? = null

    init {
        // Loads the stored values into the fields before any checkbox binding reads them;
        // configComponent is still null at this point.
        reset()
    }

    override fun getDisplayName(): String = CopilotBundleEx.CopilotInstructionsConfigurable.displayName

    override fun createComponent(): JComponent {
        // The built panel is wrapped by the sign-in check helper, and the wrapper is kept so a
        // later reset can reach the dialog panels inside it.
        configComponent = CopilotSettingsHelper.wrapWithSignInCheck(createMainPanel())
        return configComponent!!
    }

    @Suppress("DialogTitleCapitalization")
    private fun createMainPanel(): JComponent =
        panelBuilder {
            row {
                titledSeparator("Custom Instructions") { noGaps() }
            }
            row {
                label("Copilot Instructions") { gaps { medium { top() } } }
            }
            row {
                description("Configure custom instructions for GitHub Copilot to follow when generating code") {
                    gaps { small { top() } }
                }
            }
            row {
                // Each Workspace and Global button pair opens a different CustomizationFile
                // through the service; the buttons hold no state of their own.
                button("Workspace") {
                    CustomizationFileService.getInstance()
                        .open(CustomizationFile.copilotInstruction)
                }
                button("Global") {
                    CustomizationFileService.getInstance()
                        .open(CustomizationFile.globalCopilotInstruction)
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
                    CustomizationFileService.getInstance()
                        .open(CustomizationFile.customInstruction)
                }
                button("Global") {
                    CustomizationFileService.getInstance()
                        .open(CustomizationFile.globalCustomInstruction)
                }
            }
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
                    CustomizationFileService.getInstance()
                        .open(CustomizationFile.gitCommitInstruction)
                }
                button("Global") {
                    CustomizationFileService.getInstance()
                        .open(CustomizationFile.globalGitCommitInstruction)
                }
            }
            row {
                label(TEXT.AGENTS_MD_TITLE) { gaps { medium { top() } } }
            }
            // Declared lateinit because the cell exists only after the row lambda runs. The rows
            // below use its selected predicate for visibleIf, so they must come after this
            // assignment.
            lateinit var agentsMdCheckBox: Cell<JBCheckBox>
            row {
                agentsMdCheckBox =
                    checkBox(TEXT.USE_AGENTS_MD_FILE_LABEL, ::useAgentsMdFile) {
                        gaps { small { top() } }
                    }
            }
            row {
                description(TEXT.USE_AGENTS_MD_FILE_DESCRIPTION) {
                    gaps { small { top() } }
                }
            }

            // The nested option, its description and the open buttons are shown only while the
            // main checkbox is ticked. Hiding them changes visibility only and does not reset
            // useNestedAgentsMdFiles, so a true value stays buffered and stored.
            row {
                checkBox(TEXT.USE_NESTED_AGENTS_MD_FILES_LABEL, ::useNestedAgentsMdFiles) {
                    gaps { small { top() } }
                }
            }.visibleIf(agentsMdCheckBox.selected)
            row {
                description(TEXT.USE_NESTED_AGENTS_MD_FILES_DESCRIPTION) {
                    gaps { small { top() } }
                }
            }.visibleIf(agentsMdCheckBox.selected)
            row {
                button("Workspace") {
                    CustomizationFileService.getInstance()
                        .open(CustomizationFile.agentsMdInstruction)
                }
                button("Global") {
                    CustomizationFileService.getInstance()
                        .open(CustomizationFile.globalAgentsMdInstruction)
                }
            }.visibleIf(agentsMdCheckBox.selected)
            row {
                label(TEXT.CLAUDE_MD_TITLE) { gaps { medium { top() } } }
            }
            lateinit var claudeMdCheckBox: Cell<JBCheckBox>
            row {
                claudeMdCheckBox =
                    checkBox(TEXT.USE_CLAUDE_MD_FILE_LABEL, ::useClaudeMdFile) {
                        gaps { small { top() } }
                    }
            }
            row {
                description(TEXT.USE_CLAUDE_MD_FILE_DESCRIPTION) {
                    gaps { small { top() } }
                }
            }

            // Uses the same show-only-while-ticked pattern as the AGENTS.md block, keyed on the
            // CLAUDE.md checkbox; useNestedClaudeMdFiles also keeps its value while hidden.
            row {
                checkBox(TEXT.USE_NESTED_CLAUDE_MD_FILES_LABEL, ::useNestedClaudeMdFiles) {
                    gaps { small { top() } }
                }
            }.visibleIf(claudeMdCheckBox.selected)
            row {
                description(TEXT.USE_NESTED_CLAUDE_MD_FILES_DESCRIPTION) {
                    gaps { small { top() } }
                }
            }.visibleIf(claudeMdCheckBox.selected)
            row {
                button("Workspace") {
                    CustomizationFileService.getInstance()
                        .open(CustomizationFile.claudeMdInstruction)
                }
                button("Global") {
                    CustomizationFileService.getInstance()
                        .open(CustomizationFile.globalClaudeMdInstruction)
                }
            }.visibleIf(claudeMdCheckBox.selected)

            // The flag and tooltip are read once, at panel build time. A change in the feature's
            // state while the page is open is not reflected until the panel is rebuilt.
            val isPromptFilesEnabled = ManagedFeatureService.getInstance()
              .isEnabled(ManagedCopilotFeature.PROMPT_FILES)
            val promptFilesWarningTooltip = ManagedFeatureService.getDisabledReasonTooltip(ManagedCopilotFeature.PROMPT_FILES)
            row {
                // The separator helper receives both the disabled-reason tooltip and the enabled
                // flag, so its title row depends on the feature state.
                cell(
                    SettingsUiUtils
                      .createTitledSeparatorWithOptionalWarning(
                        "Prompt Files",
                        promptFilesWarningTooltip,
                        isPromptFilesEnabled
                      )
                ) {
                    gaps { large { top() } }
                    align(AlignX.FILL)
                }
            }
            row {
                description("Define reusable prompts for specific tasks") {
                    gaps { small { top() } }
                    // When the feature is off, the description and both buttons are disabled
                    // rather than hidden, so the section stays visible but cannot be used.
                    enabled(isPromptFilesEnabled)
                }
            }
            row {
                button("Workspace") {
                    CustomizationFileService.getInstance().open(CustomizationFile.prompt)
                }.enabled(isPromptFilesEnabled)
                button("Global") {
                    CustomizationFileService.getInstance().open(CustomizationFile.globalPrompt)
                }.enabled(isPromptFilesEnabled)
            }

            // The chat-agent section is added only when its feature is enabled. Unlike the
            // prompt-file section, it is left out entirely otherwise.
            if (ManagedFeatureService.getInstance().isEnabled(ManagedCopilotFeature.CUSTOM_AGENT)) {
                row {
                    titledSeparator("Chat Agents") { gaps { large { top() } } }
                }
                row {
                    description("Define custom chat agents for Copilot Chat") { gaps { small { top() } } }
                }
                row {
                    button("Workspace") {
                        CustomizationFileService.getInstance().open(CustomizationFile.agent)
                    }
                }
                row {
                    // A new AgentFilesTable is created each time the panel is built.
                    cell(
                        AgentFilesTable().component
                    ).align(AlignX.FILL).gaps {
                        small { top() }
                    }
                }
            }
        }

    /**
     * Returns false when no project is open, so the dialog sees the page as unchanged. Otherwise
     * it compares each buffered flag with its stored value and returns true at the first mismatch.
     * For example, stored useClaudeMdFile false with the box ticked gives true.
     */
    override fun isModified(): Boolean {
        if (!CopilotSettingsHelper.isProjectOpen()) {
            return false
        }

        val settings = CopilotApplicationSettings.settings()
        if (useAgentsMdFile != settings.useAgentsMdFile) return true
        if (useNestedAgentsMdFiles != settings.useNestedAgentsMdFiles) return true
        if (useClaudeMdFile != settings.useClaudeMdFile) return true
        if (useNestedClaudeMdFiles != settings.useNestedClaudeMdFiles) return true

        return false
    }

    override fun apply() {
        // Nothing is written without an open project, which matches the early false in isModified.
        if (!CopilotSettingsHelper.isProjectOpen()) return

        val settings = CopilotApplicationSettings.settings()
        // Must be computed before the assignments below. After the writes, the buffered and stored
        // values match, so isModified would return false and the notification would never be sent.
        val modified = isModified()
        // Must also run before the writes, because it finds the changed flags by comparing the
        // buffered values against the still-old stored ones.
        sendSettingsChangedTelemetry(settings)
        settings.useAgentsMdFile = useAgentsMdFile
        settings.useNestedAgentsMdFiles = useNestedAgentsMdFiles
        settings.useClaudeMdFile = useClaudeMdFile
        settings.useNestedClaudeMdFiles = useNestedClaudeMdFiles
        // An apply that changes no flag sends nothing to the language server.
        if (modified) {
            notifyAgentAboutSettingsChange(settings)
        }
    }

    private fun sendSettingsChangedTelemetry(settings: CopilotApplicationState) {
        // The event builder is created on every call, but it is tracked only when at least one
        // flag differs.
        val telemetryBuilder =
            MsTelemetryService.getInstance()
                .event("settings.changed")

        // Each entry pairs the new buffered value with the stored value, and filterValues keeps
        // only the differing pairs. For example, buffered useAgentsMdFile true against stored
        // false adds property useAgentsMdFile with value "true", and the other three entries are
        // dropped. Only the new value is sent.
        val changedSettings =
            mapOf(
                "useAgentsMdFile" to (useAgentsMdFile to settings.useAgentsMdFile),
                "useNestedAgentsMdFiles" to (useNestedAgentsMdFiles to settings.useNestedAgentsMdFiles),
                "useClaudeMdFile" to (useClaudeMdFile to settings.useClaudeMdFile),
                "useNestedClaudeMdFiles" to (useNestedClaudeMdFiles to settings.useNestedClaudeMdFiles)
            ).filterValues { it.first != it.second }

        if (changedSettings.isNotEmpty()) {
            changedSettings.forEach { (key, values) ->
                telemetryBuilder.withProperty(key, values.first.toString())
            }

            telemetryBuilder.track()
        }
    }

    private fun notifyAgentAboutSettingsChange(settings: CopilotApplicationState) {
        // Called after apply has written the new flags, so the settings built from the whole state
        // object carry the updated values.
        val agentSettings = EditorSettings.basedOn(settings)
        LSPManager.getInstance().notifyConfigurationChanged(agentSettings)
    }

    /**
     * Copies the stored flags into the fields first and then resets the dialog panels so the bound
     * checkboxes re-read them. Reversing the order would make the checkboxes show the old buffered
     * values.
     */
    override fun reset() {
        val settings = CopilotApplicationSettings.settings()
        useAgentsMdFile = settings.useAgentsMdFile
        useNestedAgentsMdFiles = settings.useNestedAgentsMdFiles
        useClaudeMdFile = settings.useClaudeMdFile
        useNestedClaudeMdFiles = settings.useNestedClaudeMdFiles
        // On the call from init, configComponent is still null.
        CopilotSettingsHelper.resetDialogPanels(configComponent)
    }

    /**
     * Each label and description is read from the message bundle once, when this object is first
     * accessed, and is not re-read afterwards.
     */
    object TEXT {
        val AGENTS_MD_TITLE = CopilotBundleEx.CopilotInstructionsConfigurable.agentsMdTitle
        val USE_AGENTS_MD_FILE_LABEL = CopilotBundleEx.CopilotInstructionsConfigurable.useAgentsMdFileLabel
        val USE_AGENTS_MD_FILE_DESCRIPTION = CopilotBundleEx.CopilotInstructionsConfigurable.useAgentsMdFileDescription
        val USE_NESTED_AGENTS_MD_FILES_LABEL = CopilotBundleEx.CopilotInstructionsConfigurable.useNestedAgentsMdFilesLabel
        val USE_NESTED_AGENTS_MD_FILES_DESCRIPTION = CopilotBundleEx.CopilotInstructionsConfigurable.useNestedAgentsMdFilesDescription

        val CLAUDE_MD_TITLE = CopilotBundleEx.CopilotInstructionsConfigurable.claudeMdTitle
        val USE_CLAUDE_MD_FILE_LABEL = CopilotBundleEx.CopilotInstructionsConfigurable.useClaudeMdFileLabel
        val USE_CLAUDE_MD_FILE_DESCRIPTION = CopilotBundleEx.CopilotInstructionsConfigurable.useClaudeMdFileDescription
        val USE_NESTED_CLAUDE_MD_FILES_LABEL = CopilotBundleEx.CopilotInstructionsConfigurable.useNestedClaudeMdFilesLabel
        val USE_NESTED_CLAUDE_MD_FILES_DESCRIPTION = CopilotBundleEx.CopilotInstructionsConfigurable.useNestedClaudeMdFilesDescription
    }
}
