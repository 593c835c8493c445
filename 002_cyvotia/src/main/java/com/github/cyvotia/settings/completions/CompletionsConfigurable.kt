/*
 * Runs the settings page for inline completions. It keeps a working copy of the stored application
 * settings in fields, binds a Swing panel to them, and writes them back on apply. reset() copies
 * stored values into the fields. createComponent() builds the panel once and subscribes to
 * feature-flag events. isModified() and apply() compare the fields with the store and write them
 * back. When agent-relevant values change, apply() also pushes an EditorSettings snapshot to the
 * language server and re-checks sign-in. A flag event can turn off next edit suggestions directly
 * in the store and rebuild the panel. dispose() drops the subscription and the cached panel.
 */
package com.github.cyvotia.settings.completions

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotApplicationState
import com.github.cyvotia.settings.completionModel.CompletionModelList
import com.github.cyvotia.settings.language.LanguageTable
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusService
import com.github.cyvotia.ui.component.Panel.panelBuilder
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
import com.intellij.ide.DataManager
import com.intellij.application.options.colors.ColorAndFontOptions
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.OptionsBundle
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.JBUI
import java.awt.Color
import javax.swing.JComponent

/**
 * Acts as its own Disposable so the message-bus connection opened in subscribeToFeatureFlagChanges
 * is tied to this page's lifetime as well as being disconnected by hand.
 */
class CompletionsConfigurable : Configurable, Disposable {
    /**
     * These public flags are bound to the checkboxes through property references, so the panel
     * reads and writes them directly rather than keeping its own state.
     */
    var isAutoShowCompletionsEnabled: Boolean = false
    var isNextEditSuggestionsEnabled: Boolean = false
    var isShowIdeCompletionsSideBySideEnabled: Boolean = false
    var isCompletionsToolWindowEnabled: Boolean = false

    /**
     * Null means no custom inlay color; reset derives isColorForCompletionsEnabled from whether
     * this is null.
     */
    private var colorForCompletions: Color? = null
    /**
     * Holds the second element of a model pair, which is what gets stored, never the display text
     * shown in the dropdown.
     */
    private var selectedCompletionModel: String = ""
    /**
     * Built once from the stored allow list; reset later refreshes its allowList in place instead
     * of replacing the table, so the instance placed in the panel stays current.
     */
    private var languageTable: LanguageTable = LanguageTable(CopilotApplicationSettings.settings().languageAllowList)
    /**
     * Each pair is used as (text shown in the dropdown, value stored in settings).
     */
    private val modelListForInlineCompletion: List<Pair<String, String>> = CompletionModelList.getCompletionModelList()

    var isColorForCompletionsEnabled = false

    private var messageBusConnection: MessageBusConnection? = null

    // Store reference to the configuration component for UI updates
    private var configComponent: JComponent? = null

    /**
     * Filling the fields here means the first createComponent call already shows stored values,
     * including a defaulted model.
     */
    init {
        reset()
    }

    override fun getDisplayName(): String = CopilotBundleEx.CompletionsConfigurable.displayName

    override fun createComponent(): JComponent {
        // The panel is cached, so repeated calls return the same instance and subscribe only once;
        // after dispose clears the cache, the next call builds and subscribes again.
        val panel = if (configComponent == null) {
            createConfigPanel().also {
                configComponent = it

                // Subscribe to feature flag changes when component is created
                subscribeToFeatureFlagChanges()
            }
        } else {
            configComponent!!
        }

        return panel
    }

    private fun createConfigPanel(): JComponent = panelBuilder {
        row {
            checkBox(Text.ENABLE_COMPLETIONS_LABEL, this@CompletionsConfigurable::isAutoShowCompletionsEnabled) {
                gaps { medium { top() } }
            }
        }

        // Only show Next Edit Suggestions checkbox if preview feature is enabled
        if (FeatureFlagManager.isEditorPreviewEnabled()) {
            // The flag is read only while the panel is being built, which is why a flag change
            // rebuilds the whole panel rather than toggling this row.
            row {
                checkBox(
                    Text.ENABLE_NEXT_EDIT_SUGGESTIONS_LABEL,
                    this@CompletionsConfigurable::isNextEditSuggestionsEnabled
                ) {
                    gaps { small { top() } }
                }
            }
        }

        row {
            checkBox(Text.SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL, this@CompletionsConfigurable::isShowIdeCompletionsSideBySideEnabled) {
                gaps { small { top() } }
            }
        }

        row {
            checkBox(Text.ENABLE_COMPLETIONS_TOOL_WINDOW, this@CompletionsConfigurable::isCompletionsToolWindowEnabled) {
                gaps { small { top() } }
            }
        }

        row {
            val checkBox = checkBox(Text.COLOR_FOR_COMPLETIONS_LABEL, this@CompletionsConfigurable::isColorForCompletionsEnabled) {
                gaps { small { top() } }
            }
            // The picker is enabled only while the color checkbox is checked, and its changes flow
            // straight into colorForCompletions.
            colorPicker {
                preferredSize(JBUI.scale(56), JBUI.scale(15))
                gaps { medium { left() } }
                applyToComponent {
                    isEnabled = isColorForCompletionsEnabled
                    checkBox.onChange {
                        isEnabled = it.isSelected
                        // Unchecking clears the color, so apply() stores null. Re-checking takes
                        // the picker's current color.
                        if (!isEnabled) {
                            colorForCompletions = null
                        } else {
                            colorForCompletions = selectedColor
                        }
                    }
                    // Runs when the panel is built, so a rebuilt panel shows the current working
                    // color, not only the stored one.
                    selectedColor = colorForCompletions
                    // Every pick updates the field at once, so isModified notices a new color
                    // before apply.
                    addActionListener { colorForCompletions = selectedColor }
                }
            }

            // createComponent() returns the cached panel here, so the data context comes from the
            // page already on screen and no second panel is built.
            link(Text.SHOW_COLOR_SETTINGS_LABEL, {
                ColorAndFontOptions.selectOrEditColor(
                    DataManager.getInstance().getDataContext(createComponent()),
                    OptionsBundle.message("options.attribute.descriptor.inlay.hint.text.without.background"),
                    OptionsBundle.message("options.language.defaults.display.name")
                )
            }) {
                gaps { medium { left() } }
            }
        }

        row {
            label(Text.MODEL_FOR_INLINE_COMPLETION_LABEL) {
                gaps { small { top(offset = 2) } }
            }
            // Only the display texts are offered; the action listener below maps the chosen text
            // back to its stored value.
            dropdown(modelListForInlineCompletion.map { it.first }) {
                gaps { medium { left() } }
                applyToComponent {
                    // A stored value that matches no pair leaves the selection null, although
                    // reset normally replaces such a value with the first model.
                    val selectedItem = modelListForInlineCompletion.find { it.second == selectedCompletionModel }?.first
                    this.selectedItem = selectedItem
                    addActionListener {
                        val selectedValue = this.selectedItem
                        // A selection that matches no pair stores an empty string, which then
                        // differs from any non-empty stored model.
                        selectedCompletionModel = modelListForInlineCompletion.find { it.first == selectedValue }?.second ?: ""
                    }
                }
            }
        }

        row {
            titledSeparator(Text.LANGUAGES_GROUP) {
                gaps { large { top() } }
            }
        }

        row {
            cell(languageTable) {
                gaps { medium { top() } }
                horizontalAlignFill()
                // Only the height is fixed, scaled for the display; the width follows the row
                // because of horizontalAlignFill.
                preferredSize(height = JBUI.scale(245))
            }
        }
    }

    /**
     * Unlike requiresSettingsNotification, this also compares the color, so a color-only change
     * still enables Apply.
     */
    override fun isModified(): Boolean {
        val settings = CopilotApplicationSettings.settings()
        if (isAutoShowCompletionsEnabled != settings.enableCompletions) return true
        if (isNextEditSuggestionsEnabled != settings.enableNextEditSuggestions) return true
        if (isShowIdeCompletionsSideBySideEnabled != settings.isShowIdeCompletions) return true
        if (isCompletionsToolWindowEnabled != settings.isCompletionsToolWindowEnabled) return true
        if (colorForCompletions != settings.inlayTextColor) return true
        if (selectedCompletionModel != settings.selectedCompletionModel) return true
        if (languageTable.allowList != settings.languageAllowList) return true

        return false
    }

    override fun apply() {
        val settings = CopilotApplicationSettings.settings()
        // This must be computed before the writes below, because afterwards every field would
        // equal the store and nothing would be reported as changed.
        val settingsChanged = requiresSettingsNotification(settings)

        // Apply all settings
        settings.enableCompletions = isAutoShowCompletionsEnabled
        settings.enableNextEditSuggestions = isNextEditSuggestionsEnabled
        settings.isShowIdeCompletions = isShowIdeCompletionsSideBySideEnabled
        // Unlike the neighbouring assignments, this value goes through a setter method.
        settings.setEnableCompletionsToolWindow(isCompletionsToolWindowEnabled)
        settings.inlayTextColor = colorForCompletions
        settings.selectedCompletionModel = selectedCompletionModel
        settings.languageAllowList = languageTable.allowList

        // Notify agent if any settings that should go to agent settings changed
        if (settingsChanged) {
            // Runs after every field is written, so the snapshot built from settings already holds
            // the new values.
            notifyAgentAboutSettingsChange(settings)
        }
    }

    override fun reset() {
        val settings = CopilotApplicationSettings.settings()
        isAutoShowCompletionsEnabled = settings.enableCompletions
        isNextEditSuggestionsEnabled = settings.enableNextEditSuggestions
        isShowIdeCompletionsSideBySideEnabled = settings.isShowIdeCompletions
        isCompletionsToolWindowEnabled = settings.isCompletionsToolWindowEnabled
        colorForCompletions = settings.inlayTextColor
        selectedCompletionModel = settings.selectedCompletionModel
        // Updates the existing table's list rather than reassigning languageTable, keeping the
        // instance already placed in the panel.
        languageTable.allowList.updateLanguages(settings.languageAllowList)

        // Ensure we have a valid model selection
        if (modelListForInlineCompletion.isNotEmpty()) {
            // Example: if the stored model is empty or no longer in the list, the field becomes
            // the first pair's value, so isModified reports a change until the user applies.
            val needAssignDefaultModel = selectedCompletionModel.isEmpty() ||
                modelListForInlineCompletion.none { it.second == selectedCompletionModel }
            if (needAssignDefaultModel) {
                selectedCompletionModel = modelListForInlineCompletion.first().second
            }
        }

        // The color checkbox starts checked only when a color is stored.
        isColorForCompletionsEnabled = colorForCompletions != null
    }

    /**
     * Checks if any settings that should be sent to the Copilot agent have changed
     */
    private fun requiresSettingsNotification(settings: CopilotApplicationState): Boolean =
        isAutoShowCompletionsEnabled != settings.enableCompletions ||
        isNextEditSuggestionsEnabled != settings.enableNextEditSuggestions ||
        isShowIdeCompletionsSideBySideEnabled != settings.isShowIdeCompletions ||
        isCompletionsToolWindowEnabled != settings.isCompletionsToolWindowEnabled ||
        selectedCompletionModel != settings.selectedCompletionModel ||
        languageTable.allowList != settings.languageAllowList

    /**
     * Notifies the Copilot agent about settings changes and refreshes status
     */
    private fun notifyAgentAboutSettingsChange(settings: CopilotApplicationState) {
        // Built from the stored settings, which apply and the flag listener have both updated
        // before calling this.
        val editorSettings = EditorSettings.basedOn(settings)
        LSPManager.getInstance().notifyConfigurationChanged(editorSettings)
        refreshCopilotStatus()
    }

    /**
     * Refreshes the GitHub Copilot status and updates UI if sign-in state changed
     */
    private fun refreshCopilotStatus() {
        val gitHubService = GitHubService.getInstance()
        // Sign-in state is captured before the refresh so a transition can be detected afterwards.
        val wasSignedIn = gitHubService.isSignedIn
        gitHubService.refreshStatus()

        // Update status if sign-in state changed
        if (wasSignedIn != gitHubService.isSignedIn) {
            // Example: signed in before and not after gives NotSignedIn; not signed in before and
            // signed in after gives Ready; no change sends nothing.
            val newStatus = if (wasSignedIn) CopilotStatus.NotSignedIn else CopilotStatus.Ready
            CopilotStatusService.notifyApplication(newStatus)
        }
    }

    /**
     * Subscribe to feature flag changes to update UI when they change
     */
    private fun subscribeToFeatureFlagChanges() {
        // connect(this) also disconnects automatically when this Disposable is disposed; dispose
        // additionally disconnects and clears the field.
        messageBusConnection = ApplicationManager.getApplication().messageBus.connect(this).apply {
            subscribe(
                CopilotFeatureFlagsListener.TOPIC,
                CopilotFeatureFlagsListener { flags ->
                    val wasEnabled = isNextEditSuggestionsEnabled
                    // The listener only acts when this flag turns off while the option is on; a
                    // flag that turns on only triggers the rebuild below.
                    val isCurrentlyEnabled = flags.isEditorPreviewEnabled

                    // If the feature flag is being disabled and the checkbox is currently checked, uncheck it
                    if (!isCurrentlyEnabled && wasEnabled) {
                        // This writes the store directly, bypassing apply, so after it the field
                        // and the store agree and isModified sees no change for this option.
                        isNextEditSuggestionsEnabled = false
                        // Update the settings immediately
                        val settings = CopilotApplicationSettings.settings()
                        settings.enableNextEditSuggestions = false
                        // Notify agent about this change since we're changing a setting
                        notifyAgentAboutSettingsChange(settings)
                    }

                    // Update UI on EDT
                    ApplicationManager.getApplication().invokeLater {
                        // invokeLater moves the Swing rebuild onto the event dispatch thread,
                        // whichever thread delivered the event.
                        recreateConfigComponent()
                    }
                }
            )
        }
    }

    /**
     * Recreate the entire configuration component due to feature flag changes
     */
    private fun recreateConfigComponent() {
        // Nothing happens if no panel exists or it is not attached to a parent; in that case
        // configComponent keeps the old panel.
        configComponent?.let { oldComponent ->
            oldComponent.parent?.let { parentContainer ->
                // Create new component with updated layout (will check flags at creation time)
                val newComponent = createConfigPanel()

                // Replace old component with new one
                parentContainer.remove(oldComponent)
                // add() appends the new panel with default constraints at the end of the parent's
                // children, where the old one was removed.
                parentContainer.add(newComponent)

                // Update reference
                configComponent = newComponent

                // Trigger layout and repaint
                parentContainer.revalidate()
                parentContainer.repaint()
            }
        }
    }

    /**
     * Clearing configComponent makes the next createComponent build a fresh panel and subscribe
     * again.
     */
    override fun dispose() {
        messageBusConnection?.disconnect()
        messageBusConnection = null
        configComponent = null
    }

    /**
     * The platform's UI teardown reuses dispose, so closing the settings page also drops the
     * subscription and the cached panel.
     */
    override fun disposeUIResources() {
        dispose()
    }

    /**
     * Label texts are read once, when this object is first initialized, and are reused by every
     * rebuilt panel.
     */
    object Text {
        val ENABLE_COMPLETIONS_LABEL = CopilotBundleEx.ApplicationConfigurable.enableCompletionsLabel
        val ENABLE_NEXT_EDIT_SUGGESTIONS_LABEL =
            CopilotBundleEx.ApplicationConfigurable.enableNextEditSuggestionsLabel
        val SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL =
            CopilotBundleEx.ApplicationConfigurable.ideCompletionsText
        val ENABLE_COMPLETIONS_TOOL_WINDOW =
            CopilotBundleEx.ApplicationConfigurable.enableCompletionsToolWindow
        val COLOR_FOR_COMPLETIONS_LABEL =
            CopilotBundleEx.ApplicationConfigurable.enableInlayTextColorLabel
        val SHOW_COLOR_SETTINGS_LABEL =
            CopilotBundleEx.ApplicationConfigurable.enableInlayTextColorSettingLink
        val MODEL_FOR_INLINE_COMPLETION_LABEL =
            CopilotBundleEx.ApplicationConfigurable.inlineCompletionModelLabel
        val LANGUAGES_GROUP =
            CopilotBundleEx.ApplicationConfigurable.languagesGroup
    }
}
