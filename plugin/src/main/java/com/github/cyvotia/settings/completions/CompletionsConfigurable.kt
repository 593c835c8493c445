/*
 * Builds the settings page for inline completions and keeps it in sync with the stored application
 * settings. `reset` copies the stored settings into this object's fields, the page's widgets edit
 * those fields, and `apply` writes them back. `apply` also tells the language server about the
 * change when a relevant field differs. `createComponent` builds the panel once and subscribes to
 * feature-flag broadcasts, and each broadcast rebuilds the panel so that the next-edit-suggestions
 * row appears or disappears. `dispose` ends that subscription.
 */
package com.github.cyvotia.settings.completions

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotSettingsHelper
import com.github.cyvotia.settings.CopilotApplicationState
import com.github.cyvotia.settings.SignedInConfigurableHelper
import com.github.cyvotia.settings.completionModel.CompletionModelList
import com.github.cyvotia.settings.language.LanguageTable
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusService
import com.github.cyvotia.ui.component.Panel
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.colorPicker
import com.github.cyvotia.ui.dsl.dropdown
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.link
import com.github.cyvotia.ui.dsl.onChange
import com.github.cyvotia.ui.dsl.preferredSize
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.application.options.colors.ColorAndFontOptions
import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.OptionsBundle
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.JBUI
import java.awt.Color
import javax.swing.JComponent

class CompletionsConfigurable : Configurable, Disposable {
    /**
     * Labels for the page's widgets, read from the resource bundle when this object is first used.
     */
    object Text {
        val ENABLE_COMPLETIONS_LABEL = CopilotBundleEx.ApplicationConfigurable.enableCompletionsLabel
        val ENABLE_NEXT_EDIT_SUGGESTIONS_LABEL =
            CopilotBundleEx.ApplicationConfigurable.enableNextEditSuggestionsLabel
        val SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL = CopilotBundleEx.ApplicationConfigurable.ideCompletionsText
        val ENABLE_COMPLETIONS_TOOL_WINDOW = CopilotBundleEx.ApplicationConfigurable.enableCompletionsToolWindow
        val COLOR_FOR_COMPLETIONS_LABEL = CopilotBundleEx.ApplicationConfigurable.enableInlayTextColorLabel
        val SHOW_COLOR_SETTINGS_LABEL = CopilotBundleEx.ApplicationConfigurable.enableInlayTextColorSettingLink
        val MODEL_FOR_INLINE_COMPLETION_LABEL =
            CopilotBundleEx.ApplicationConfigurable.inlineCompletionModelLabel
        val MODEL_FOR_INLINE_COMPLETION_LEARN_MORE =
            CopilotBundleEx.ApplicationConfigurable.inlineCompletionModelLearnMore
        /**
         * Opened in the system browser by the link placed after the model dropdown.
         */
        const val MODEL_FOR_INLINE_COMPLETION_LEARN_MORE_URL =
            "https://docs.github.com/en/copilot/how-tos/use-ai-models/change-the-completion-model?tool=jetbrains"
        val LANGUAGES_GROUP = CopilotBundleEx.ApplicationConfigurable.languagesGroup
    }

    /**
     * These four public flags are bound to their checkboxes through property references, so the
     * checkboxes read and write them directly.
     */
    var isAutoShowCompletionsEnabled: Boolean = false
    var isNextEditSuggestionsEnabled: Boolean = false
    var isShowIdeCompletionsSideBySideEnabled: Boolean = false
    var isCompletionsToolWindowEnabled: Boolean = false
    /**
     * Null means no custom inlay colour; `reset` derives `isColorForCompletionsEnabled` from
     * whether this is null.
     */
    private var colorForCompletions: Color? = null
    /**
     * Holds a model id (the second element of a pair), never the display name shown in the
     * dropdown.
     */
    private var selectedCompletionModel: String = ""
    private var languageTable: LanguageTable

    /**
     * Each pair is (display name, id); the dropdown shows the first element and the settings store
     * the second.
     */
    private val modelListForInlineCompletion: List<Pair<String, String>> = CompletionModelList.getCompletionModelList()

    /**
     * Not stored in settings itself; it only decides whether the colour picker starts enabled.
     */
    var isColorForCompletionsEnabled: Boolean = false

    private var messageBusConnection: MessageBusConnection? = null
    private var configComponent: JComponent? = null

    init {
        val settings = CopilotApplicationSettings.settings()
        // Assigned before `reset()` because `reset` calls `updateLanguages` on this table's allow
        // list.
        languageTable = LanguageTable(settings.getLanguageAllowList())
        reset()
    }

    override fun getDisplayName(): String = CopilotBundleEx.CompletionsConfigurable.displayName

    override fun createComponent(): JComponent {
        // Builds the page only on the first call, and later calls return the cached component, so
        // the feature-flag subscription is also made only once.
        if (configComponent == null) {
            configComponent = SignedInConfigurableHelper.wrapWithSignInCheck(createConfigPanel())
            subscribeToFeatureFlagChanges()
        }
        return configComponent!!
    }

    private fun createConfigPanel(): JComponent {
        return Panel.panelBuilder {
            /* ----------------------------- Completions Group ---------------------------- */
            var enableCompletionsCheckBox: Cell<JBCheckBox>? = null

            row {
                // The cell is kept so that the next-edit-suggestions checkbox below can follow its
                // state.
                enableCompletionsCheckBox = checkBox(
                    Text.ENABLE_COMPLETIONS_LABEL,
                    ::isAutoShowCompletionsEnabled,
                ) {
                    gaps { medium { top() } }
                }
            }

            // The next-edit-suggestions row exists only while the flag is on; a flag change
            // rebuilds the whole panel to add or drop this row.
            if (FeatureFlagManager.isEditorPreviewEnabled()) {
                row {
                    checkBox(Text.ENABLE_NEXT_EDIT_SUGGESTIONS_LABEL, ::isNextEditSuggestionsEnabled) {
                        gaps { small { top() } }
                        applyToComponent {
                            isEnabled = isAutoShowCompletionsEnabled // Initial state
                            // Update enabled state when completions checkbox changes
                            enableCompletionsCheckBox?.onChange {
                                // Unticking completions disables and unticks next-edit
                                // suggestions, but ticking completions again only re-enables the
                                // box and does not restore its tick.
                                isEnabled = it.isSelected
                                if (!it.isSelected) {
                                    isSelected = false
                                }
                            }
                        }
                    }
                }
            }

            row {
                checkBox(Text.SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL, ::isShowIdeCompletionsSideBySideEnabled) {
                    gaps { small { top() } }
                }
            }
            row {
                checkBox(Text.ENABLE_COMPLETIONS_TOOL_WINDOW, ::isCompletionsToolWindowEnabled) {
                    gaps { small { top() } }
                }
            }
            row {
                // The colour picker's enabled state follows this checkbox.
                val checkBox = checkBox(Text.COLOR_FOR_COMPLETIONS_LABEL, ::isColorForCompletionsEnabled) {
                    gaps { small { top() } }
                }
                colorPicker {
                    preferredSize(JBUI.scale(56), JBUI.scale(15))
                    gaps { medium { left() } }
                    applyToComponent {
                        isEnabled = isColorForCompletionsEnabled
                        checkBox.onChange {
                            isEnabled = it.isSelected
                            if (!isEnabled) {
                                // Unticking the checkbox clears the colour, so a later `apply`
                                // stores null and the default inlay colour is used again.
                                colorForCompletions = null
                            } else {
                                colorForCompletions = selectedColor
                            }
                        }
                        selectedColor = colorForCompletions
                        addActionListener {
                            // The field changes only when the picker fires an action, not when the
                            // picker is merely shown.
                            colorForCompletions = selectedColor
                        }
                    }
                }
                link(Text.SHOW_COLOR_SETTINGS_LABEL, {
                    // Opens the IDE colour settings at the inlay-hint text attribute under
                    // language defaults, using the data context of this page's cached component.
                    ColorAndFontOptions.selectOrEditColor(
                        DataManager.getInstance().getDataContext(createComponent()),
                        OptionsBundle.message("options.attribute.descriptor.inlay.hint.text.without.background"),
                        OptionsBundle.message("options.language.defaults.display.name"),
                    )
                }) { gaps { medium { left() } } }
            }
            row {
                label(Text.MODEL_FOR_INLINE_COMPLETION_LABEL) {
                    gaps { small { top(offset = 2) } }
                }
                dropdown(modelListForInlineCompletion.map { it.first }) {
                    gaps { medium { left() } }
                    applyToComponent {
                        // This is null when the stored id has no matching entry, which leaves the
                        // dropdown without a selection.
                        val selectedModel = modelListForInlineCompletion.firstOrNull { it.second == selectedCompletionModel }?.first
                        selectedItem = selectedModel
                        addActionListener {
                            // Maps the chosen display name back to its id, and falls back to an
                            // empty string if no entry matches.
                            selectedCompletionModel = modelListForInlineCompletion.firstOrNull { it.first == selectedItem }?.second ?: ""
                        }
                    }
                }
                cell(ActionLink(Text.MODEL_FOR_INLINE_COMPLETION_LEARN_MORE) {
                    BrowserUtil.browse(Text.MODEL_FOR_INLINE_COMPLETION_LEARN_MORE_URL)
                }) {
                    gaps { medium { left() } }
                }
            }

            // Languages Group
            row {
                titledSeparator(Text.LANGUAGES_GROUP) {
                    gaps { large { top() } }
                }
            }
            row {
                cell(languageTable) {
                    gaps { medium { top() } }
                    horizontalAlignFill()
                    // The language table gets a fixed scaled height, while its width fills the
                    // row.
                    preferredSize(height = JBUI.scale(245))
                }
            }
        }
    }

    override fun isModified(): Boolean {
        // The language rows are bound with bindSelected: their clicks reach the table's own list when its
        // panels are applied.
        CopilotSettingsHelper.applyDialogPanels(languageTable)
        val settings = CopilotApplicationSettings.settings()
        // The model is compared with the effective stored model, so a stored id that is missing or
        // unknown does not show the page as modified on its own.
        return isAutoShowCompletionsEnabled != settings.enableCompletions ||
                isNextEditSuggestionsEnabled != settings.enableNextEditSuggestions ||
                isShowIdeCompletionsSideBySideEnabled != settings.isShowIdeCompletions() ||
                isCompletionsToolWindowEnabled != settings.isCompletionsToolWindowEnabled() ||
                colorForCompletions != settings.inlayTextColor ||
                selectedCompletionModel != getEffectiveCompletionModel(settings.selectedCompletionModel) ||
                languageTable.allowList != settings.getLanguageAllowList()
    }

    override fun apply() {
        CopilotSettingsHelper.applyDialogPanels(languageTable)
        val settings = CopilotApplicationSettings.settings()
        // This must be computed before the writes below, because after them every field equals the
        // stored value and the check would always be false.
        val requiresSettingsNotification = requiresSettingsNotification(settings)

        settings.enableCompletions = isAutoShowCompletionsEnabled
        settings.enableNextEditSuggestions = isNextEditSuggestionsEnabled
        settings.setShowIdeCompletions(isShowIdeCompletionsSideBySideEnabled)
        settings.setEnableCompletionsToolWindow(isCompletionsToolWindowEnabled)
        settings.inlayTextColor = colorForCompletions
        settings.selectedCompletionModel = selectedCompletionModel
        // Changing only the colour is saved here but does not trigger the agent notification,
        // because `requiresSettingsNotification` ignores the colour.
        settings.setLanguageAllowList(languageTable.allowList)

        if (requiresSettingsNotification) {
            notifyAgentAboutSettingsChange(settings)
        }
    }

    override fun reset() {
        val settings = CopilotApplicationSettings.settings()
        isAutoShowCompletionsEnabled = settings.enableCompletions
        isNextEditSuggestionsEnabled = settings.enableNextEditSuggestions
        isShowIdeCompletionsSideBySideEnabled = settings.isShowIdeCompletions()
        isCompletionsToolWindowEnabled = settings.isCompletionsToolWindowEnabled()
        colorForCompletions = settings.inlayTextColor
        // If the stored id is empty or unknown, the field gets the first listed model, so the
        // dropdown always has a valid selection when the list is non-empty.
        selectedCompletionModel = getEffectiveCompletionModel(settings.selectedCompletionModel)
        languageTable.allowList.updateLanguages(settings.getLanguageAllowList())
        isColorForCompletionsEnabled = colorForCompletions != null
    }

    /**
     * Worked example: with the list [("A","a"),("B","b")], the input "b" returns "b", while "" or
     * "x" returns "a". With an empty list, the input is returned unchanged.
     */
    private fun getEffectiveCompletionModel(model: String): String {
        if (modelListForInlineCompletion.isEmpty()) {
            return model
        }

        val isModelAvailable = modelListForInlineCompletion.any { it.second == model }
        return if (model.isEmpty() || !isModelAvailable) modelListForInlineCompletion.first().second else model
    }

    private fun requiresSettingsNotification(settings: CopilotApplicationState): Boolean {
        return isAutoShowCompletionsEnabled != settings.enableCompletions ||
                isNextEditSuggestionsEnabled != settings.enableNextEditSuggestions ||
                isShowIdeCompletionsSideBySideEnabled != settings.isShowIdeCompletions() ||
                isCompletionsToolWindowEnabled != settings.isCompletionsToolWindowEnabled() ||
                selectedCompletionModel != settings.selectedCompletionModel ||
                languageTable.allowList != settings.getLanguageAllowList()
    }

    private fun notifyAgentAboutSettingsChange(settings: CopilotApplicationState) {
        // Builds the agent's configuration from the settings that `apply` has already updated, so
        // it must run after the writes.
        val agentSettings = EditorSettings.basedOn(settings)
        LSPManager.getInstance().notifyConfigurationChanged(agentSettings)
        refreshCopilotStatus()
    }

    private fun refreshCopilotStatus() {
        val service = GitHubService.getInstance()
        // The sign-in state is read before and after the refresh. A change from signed in to
        // signed out broadcasts NotSignedIn, and the opposite change broadcasts Ready. If nothing
        // changed, nothing is broadcast.
        val wasSignedIn = service.isSignedIn()
        service.refreshStatus()
        if (wasSignedIn != service.isSignedIn()) {
            val newStatus = if (wasSignedIn) CopilotStatus.NotSignedIn else CopilotStatus.Ready
            CopilotStatusService.notifyApplication(newStatus)
        }
    }

    /**
     * Subscribes to feature flag changes to recreate the config component when flags change.
     */
    private fun subscribeToFeatureFlagChanges() {
        // The connection is tied to this disposable, so it also closes when this configurable is
        // disposed.
        messageBusConnection = ApplicationManager.getApplication().messageBus.connect(this)
        messageBusConnection?.subscribe(
            CopilotFeatureFlagsListener.TOPIC,
            CopilotFeatureFlagsListener { featureFlags ->
                // If editor preview is disabled and next edit suggestions were enabled, disable them
                if (!featureFlags.isEditorPreviewEnabled && isNextEditSuggestionsEnabled) {
                    // When the flag is turned off, this setting is written and pushed to the agent
                    // at once, without waiting for `apply`.
                    isNextEditSuggestionsEnabled = false
                    val settings = CopilotApplicationSettings.settings()
                    settings.enableNextEditSuggestions = false
                    notifyAgentAboutSettingsChange(settings)
                }

                // Recreate component on EDT to reflect the new feature flag state
                ApplicationManager.getApplication().invokeLater {
                    recreateConfigComponent()
                }
            },
        )
    }

    /**
     * Recreates the config component to reflect feature flag changes.
     */
    private fun recreateConfigComponent() {
        // This does nothing before the page has been created or once `dispose` has cleared the
        // cached component.
        val oldComponent = configComponent ?: return
        val parent = oldComponent.parent
        // A component that has no parent yet is left alone, because its parent will build it fresh
        // when the page is shown.
        if (parent != null) {
            val newComponent = SignedInConfigurableHelper.wrapWithSignInCheck(createConfigPanel())
            parent.remove(oldComponent)
            parent.add(newComponent)
            configComponent = newComponent
            // Revalidate and repaint are needed so that Swing lays out and draws the swapped-in
            // panel.
            parent.revalidate()
            parent.repaint()
        }
    }

    override fun dispose() {
        // This disconnects explicitly and clears the references, so a later feature-flag event
        // finds no component and does nothing.
        messageBusConnection?.disconnect()
        messageBusConnection = null
        configComponent = null
    }

    override fun disposeUIResources() {
        dispose()
    }
}
