/*
 * Builds the application settings form as a Swing panel. At construction the init block assembles
 * five titled groups with the UI DSL: general, editor, plugin, languages and advanced. It then
 * adds them to the centre of the panel. Each group builder makes a nested panel, places it in a
 * horizontally filled cell and then runs a caller-supplied cell initializer. The checkboxes, combo
 * box and text field are bound to the form's var properties, while the language list lives in the
 * LanguageTable the form owns.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.settings.language.LanguageAllowList
import com.github.cyvotia.settings.language.LanguageTable
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.textField
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Color
import javax.swing.JComponent

/**
 * Constructor arguments seed the bound properties. languageAllowList is a plain parameter, not a
 * stored property, and only seeds the LanguageTable created below. colorForCompletions also seeds
 * savedColorForCompletions.
 */
class SettingsForm(
    var isAutoShowCompletionsEnabled: Boolean = false,
    var isShowIdeCompletionsSideBySideEnabled: Boolean = false,
    var colorForCompletions: Color? = null,
    var channel: UpdateChannel = UpdateChannel.Stable,
    var isCheckForPluginUpdatesEnabled: Boolean = false,
    languageAllowList: LanguageAllowList = LanguageAllowList(),
    var kerberosServicePrincipal: String = ""
) : BorderLayoutPanel() {

    /**
     * Holds the last colour that was set, so it comes back when the checkbox is checked again.
     */
    private var savedColorForCompletions: Color? = colorForCompletions
    /**
     * Read from whether colorForCompletions is set. The colour checkbox clears colorForCompletions
     * when unchecked and restores the saved colour when checked.
     */
    private var isColorForCompletionsEnabled: Boolean
        get() = colorForCompletions != null
        set(value) {
            // When checked, a current colour wins and otherwise the saved one returns. If neither
            // was ever set, colorForCompletions stays null, so the getter still reports false.
            if (value) {
                colorForCompletions = colorForCompletions ?: savedColorForCompletions
            } else {
                // The elvis keeps an earlier saved colour when the colour is already null, as when
                // unchecking twice. Example: with the colour red, unchecking saves red and clears
                // the colour, and checking again restores red.
                savedColorForCompletions = colorForCompletions ?: savedColorForCompletions
                colorForCompletions = null
            }
        }

    /**
     * Has no backing field, so a read returns the table's own allow list object and edits made
     * through the table show up here.
     */
    var languageAllowList: LanguageAllowList
        get() = languageTable.allowList
        set(value) {
            // Hands the new list to the table's current list through updateLanguages rather than
            // swapping the object, so the table keeps the instance it was built with.
            languageTable.allowList.updateLanguages(value)
        }

    /**
     * Built from the constructor parameter, which shadows the property inside initializers. It
     * must stay above the init block, because building the panel reads languageTable.component and
     * would otherwise find it not yet set.
     */
    private val languageTable = LanguageTable(languageAllowList)

    /**
     * Holds the label text for each group, taken from the message bundle. SETTINGS_LINK is the
     * only compile-time constant and is the target of the general group's browser link.
     */
    object Text {
        object General {

            val LABEL = CopilotBundleEx.ApplicationConfigurable.generalGroup
            val SETTINGS_LABEL = CopilotBundleEx.ApplicationConfigurable.settingsLink
            const val SETTINGS_LINK = "https://github.com/settings/copilot"
            val PROXY_LABEL = CopilotBundleEx.ApplicationConfigurable.proxyLink

        }

        object Editor {

            val LABEL = CopilotBundleEx.ApplicationConfigurable.editorGroup
            val ENABLE_COMPLETIONS_LABEL = CopilotBundleEx.ApplicationConfigurable.enableCompletionsLabel
            val SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL = CopilotBundleEx.ApplicationConfigurable.ideCompletionsText
            val COLOR_FOR_COMPLETIONS_LABEL = CopilotBundleEx.ApplicationConfigurable.enableInlayTextColorLabel
            val SHOW_COLOR_SETTINGS_LABEL = CopilotBundleEx.ApplicationConfigurable.enableInlayTextColorSettingLink

        }

        object Plugin {

            val LABEL = CopilotBundleEx.ApplicationConfigurable.pluginGroup
            val UPDATE_CHANNEL_LABEL = CopilotBundleEx.ApplicationConfigurable.channelLabel
            val CHECK_FOR_UPDATES_LABEL = CopilotBundleEx.ApplicationConfigurable.checkForUpdatesLabel

        }

        object Languages {

            val LABEL = CopilotBundleEx.ApplicationConfigurable.languagesGroup

        }

        object Advanced {

            val LABEL = CopilotBundleEx.ApplicationConfigurable.advancedGroup
            val KERBEROS_LABEL = CopilotBundleEx.ApplicationConfigurable.kerberosLabel

        }

    }

    /**
     * Runs after the property initializers above, so the saved colour and the language table
     * already exist when the bindings are created.
     */
    init {
        addToCenter(settingsPanel())
    }

    /**
     * The order of calls here is the top-to-bottom order on screen. The general group gets no init
     * block, so only the later groups receive the large top gap that separates them.
     */
    private fun settingsPanel(): DialogPanel {
        val container = com.github.cyvotia.ui.component.Panel.panelBuilder {
            generalSettingsPanel()
            editorSettingsPanel {
                gaps { large { top() } }
            }
            pluginSettingsPanel {
                gaps { large { top() } }
            }
            languagesSettingsPanel {
                gaps { large { top() } }
            }
            advancedSettingsPanel {
                gaps { large { top() } }
            }
        }
        // The settings groups are wrapped in an outer panel that stretches them horizontally
        return com.github.cyvotia.ui.component.Panel.panelBuilder {
            row {
                cell(container) {
                    horizontalAlignFill()
                }
            }
        }
    }

    /**
     * Every group builder follows this pattern: a nested panel, a horizontally filled cell, and
     * then init() last. Because init() runs last, the caller's cell settings apply after the
     * defaults.
     */
    private fun Panel.generalSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}): Row = row {
        val generalSettings = com.github.cyvotia.ui.component.Panel.panelBuilder {
            row {
                titledSeparator(Text.General.LABEL) { noGaps() }
            }
            row {
                browserLink(Text.General.SETTINGS_LABEL, Text.General.SETTINGS_LINK)
            }
        }
        cell(generalSettings) {
            horizontalAlignFill()
            init()
        }
    }

    private fun Panel.editorSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}): Row = row {
        val editorSettings = com.github.cyvotia.ui.component.Panel.panelBuilder {
            row {
                titledSeparator(Text.Editor.LABEL) { noGaps() }
            }
            row {
                checkBox(Text.Editor.ENABLE_COMPLETIONS_LABEL)
                    .bindSelected(this@SettingsForm::isAutoShowCompletionsEnabled)
            }
            row {
                checkBox(Text.Editor.SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL)
                    .bindSelected(this@SettingsForm::isShowIdeCompletionsSideBySideEnabled)
            }
            row {
                colorForCompletionsPanel()
            }
        }
        cell(editorSettings) {
            horizontalAlignFill()
            init()
        }
    }

    /**
     * Unlike the group builders, this cell is not stretched horizontally and the function returns
     * nothing.
     */
    private fun Row.colorForCompletionsPanel(init: Cell<out JComponent>.() -> Unit = {}) {
        val colorForCompletions = com.github.cyvotia.ui.component.Panel.panelBuilder {
            row {
                // Bound to the derived flag rather than to the colour, so each toggle goes through
                // the setter that saves and restores the colour.
                checkBox(Text.Editor.COLOR_FOR_COMPLETIONS_LABEL)
                    .bindSelected(this@SettingsForm::isColorForCompletionsEnabled)
            }
        }
        cell(colorForCompletions) {
            init()
        }
    }

    private fun Panel.pluginSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}): Row = row {
        val pluginSettings = com.github.cyvotia.ui.component.Panel.panelBuilder {
            row {
                titledSeparator(Text.Plugin.LABEL) { noGaps() }
            }
            row {
                updateChannelPanel()
            }
            row {
                checkBox(Text.Plugin.CHECK_FOR_UPDATES_LABEL)
                    .bindSelected(this@SettingsForm::isCheckForPluginUpdatesEnabled)
            }
        }
        cell(pluginSettings) {
            horizontalAlignFill()
            init()
        }
    }

    private fun Row.updateChannelPanel(init: Cell<out JComponent>.() -> Unit = {}) {
        val updateChannel = com.github.cyvotia.ui.component.Panel.panelBuilder {
            row {
                label(Text.Plugin.UPDATE_CHANNEL_LABEL)
                // Lists every UpdateChannel in declaration order. The setter ignores a null
                // selection, so channel never becomes null.
                comboBox(UpdateChannel.values().toList())
                    .bindItem({ channel }, { if (it != null) channel = it })
            }
        }
        cell(updateChannel) {
            init()
        }
    }

    private fun Panel.languagesSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}): Row = row {
        val languages = com.github.cyvotia.ui.component.Panel.panelBuilder {
            row {
                titledSeparator(Text.Languages.LABEL) { noGaps() }
            }
            row {
                // The table's component is embedded directly, so edits made in it act on
                // languageTable.allowList, which the languageAllowList property exposes.
                cell(languageTable.component) {
                    horizontalAlignFill()
                }
            }
        }
        cell(languages) {
            horizontalAlignFill()
            init()
        }
    }

    private fun Panel.advancedSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}): Row = row {
        val advancedSettings = com.github.cyvotia.ui.component.Panel.panelBuilder {
            row {
                titledSeparator(Text.Advanced.LABEL) { noGaps() }
            }
            row {
                // Binds the field to kerberosServicePrincipal through the project's textField
                // helper, adding a small top gap under the separator.
                textField(Text.Advanced.KERBEROS_LABEL, this@SettingsForm::kerberosServicePrincipal) {
                    gaps { small { top() } }
                }
            }
        }
        cell(advancedSettings) {
            horizontalAlignFill()
            init()
        }
    }
}
