/*
 * Builds a settings page as a Swing panel whose public properties hold editor completion,
 * accessibility, plugin update, language and advanced authentication options. The constructor
 * seeds those properties, and the init block then builds the layout once through settingsPanel.
 * settingsPanel stacks one titled section per topic, each made by its own Panel or Row extension
 * function. Each section builds a nested panel, places it in a horizontally filled cell and runs
 * the caller's init on that cell. Controls get references to the form's properties, except the
 * update channel combo box, whose listener writes channel directly.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.settings.language.LanguageAllowList
import com.github.cyvotia.settings.language.LanguageTable
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.textField
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.net.HttpConfigurable
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Color
import javax.swing.JComponent

/**
 * Every constructor argument except languageAllowList becomes a mutable property that the controls
 * read and write. languageAllowList is a plain parameter used only to create languageTable, and is
 * reached afterwards through the property of the same name.
 */
class SettingsForm(
    var isAutoShowCompletionsEnabled: Boolean = false,
    var isShowIdeCompletionsSideBySideEnabled: Boolean = false,
    var colorForCompletions: Color? = null,
    var isScreenReaderEnabled: Boolean = false,
    var channel: UpdateChannel = UpdateChannel.Stable,
    var isCheckForPluginUpdatesEnabled: Boolean = false,
    languageAllowList: LanguageAllowList = LanguageAllowList(),
    var kerberosServicePrincipal: String = "",
    var authenticationProvider: String = "",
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
            // Checking keeps a colour that is already set, and otherwise brings back the saved
            // one. For example, with saved red and current null, checking makes the current colour
            // red.
            if (value) {
                colorForCompletions = colorForCompletions ?: savedColorForCompletions
            } else {
                // The elvis keeps the saved colour when the current one is already null, so
                // unchecking twice does not lose it. For example, blue and then uncheck gives
                // saved blue and current null; a second uncheck leaves saved as blue.
                savedColorForCompletions = colorForCompletions ?: savedColorForCompletions
                colorForCompletions = null
            }
        }
    /**
     * This must stay above the init block. Kotlin runs property initializers and init blocks in
     * declaration order, and settingsPanel places languageTable in the languages section.
     */
    private val languageTable = LanguageTable(languageAllowList = languageAllowList)

    /**
     * The getter hands out the table's own allow list object. The setter does not swap that
     * object. It calls updateLanguages on it with the given list, so the table keeps working on
     * the same instance.
     */
    var languageAllowList : LanguageAllowList
        get() = languageTable.allowList
        set(value) {
            languageTable.allowList.updateLanguages(value)
        }

    init {
       // addToCenter places the built page in the centre region of this BorderLayoutPanel, so it
       // takes the space the parent gives it.
       addToCenter(settingsPanel())
    }

    /**
     * Sections are first collected in container, which is then wrapped in a single-row panel so
     * the whole stack fills the available width.
     */
    private fun settingsPanel(): DialogPanel {
        val container = panelBuilder {

            generalSettingsPanel()

            // Every section after the first gets a large top gap to separate it from the one
            // above. The general section is first and gets none.
            editorSettingsPanel {
                gaps {
                    large { top() }
                }
            }

            // accessibility settings are only offered on macOS
            if (SystemInfo.isMac) {
                // When this branch is skipped, no control is built and isScreenReaderEnabled keeps
                // the value passed to the constructor.
                accessibilitySettingsPanel {
                    gaps {
                        large { top() }
                    }
                }
            }

            pluginSettingsPanel {
                gaps {
                    large { top() }
                }
            }

            languagesSettingsPanel {
                gaps {
                    large { top() }
                }
            }

            advancedSettingsPanel {
                gaps {
                    large { top() }
                }
            }

        }

        // This outer panel has one row whose only cell is container, stretched horizontally.
        return panelBuilder {
            row {
                cell(container) {
                    horizontalAlignFill()
                }
            }
        }
    }

    /**
     * Shows a title, a browser link to the account settings page and a link that opens the IDE's
     * HTTP proxy dialog.
     */
    private fun Panel.generalSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}): Row {
        return row {
            val generalSettings = panelBuilder {
                row {
                    titledSeparator(Text.General.LABEL) {
                        noGaps()
                    }
                }
                row {
                    browserLink(Text.General.SETTINGS_LABEL, Text.General.SETTINGS_LINK)
                }
                row {
                    link(Text.General.PROXY_LABEL) {
                        // editConfigurable is called with null as its parent component argument.
                        HttpConfigurable.editConfigurable(null)
                    }
                }
            }
            cell(generalSettings) {
                horizontalAlignFill()
                // The caller's init runs after the fill is set, so options such as the top gap are
                // added on top of it.
                init()
            }
        }
    }

    private fun Panel.editorSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}): Row {
        return row {
            val editorSettings = panelBuilder {
                row {
                    titledSeparator(Text.Editor.LABEL) {
                        noGaps()
                    }
                }
                row {
                    // The trailing empty lambda adds no extra setup to the checkbox cell.
                    checkBox(
                        Text.Editor.ENABLE_COMPLETIONS_LABEL,
                        this@SettingsForm::isAutoShowCompletionsEnabled
                    ) {}
                }
                row {
                    checkBox(
                        Text.Editor.SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL,
                        this@SettingsForm::isShowIdeCompletionsSideBySideEnabled
                    ) {}
                }
                row {
                    // The colour option is built as its own nested panel inside this row, not as a
                    // direct child control.
                    colorForCompletionsPanel()
                }
            }
            cell(editorSettings) {
                horizontalAlignFill()
                init()
            }
        }
    }

    private fun Row.colorForCompletionsPanel(init: Cell<out JComponent>.() -> Unit = {}) {
        val colorForCompletions = panelBuilder {
            row {
                // This reference is to the derived property, so toggling the checkbox goes through
                // the setter that saves and restores the colour.
                checkBox(
                    Text.Editor.COLOR_FOR_COMPLETIONS_LABEL,
                    this@SettingsForm::isColorForCompletionsEnabled
                ) {}
            }
        }
        cell(colorForCompletions) {
            horizontalAlignFill()
            init()
        }
    }

    private fun Panel.accessibilitySettingsPanel(init: Cell<out JComponent>.() -> Unit = {}): Row {
        return row {
            val accessibilitySettings = panelBuilder {
                row {
                    titledSeparator(Text.Accessibility.LABEL) {
                        noGaps()
                    }
                }
                row {
                    checkBox(
                        Text.Accessibility.ENABLE_SCREENREADER_LABEL,
                        this@SettingsForm::isScreenReaderEnabled
                    ) {
                        // The screen reader checkbox gets a medium top gap below the section
                        // title.
                        gaps {
                            medium { top() }
                        }
                    }
                }
            }
            cell(accessibilitySettings) {
                horizontalAlignFill()
                init()
            }
        }
    }

    private fun Panel.pluginSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}): Row {
        return row {
            val pluginSettings = panelBuilder {
                row {
                    titledSeparator(Text.Plugin.LABEL) {
                        noGaps()
                    }
                }
                row {
                    updateChannelPanel()
                }
                row {
                    checkBox(
                        Text.Plugin.CHECK_FOR_UPDATES_LABEL,
                        this@SettingsForm::isCheckForPluginUpdatesEnabled
                    ) {}
                }
            }
            cell(pluginSettings) {
                horizontalAlignFill()
                init()
            }
        }
    }

    private fun Row.updateChannelPanel(init: Cell<out JComponent>.() -> Unit = {}) {
        val updateChannel = panelBuilder {
            row {
                label(Text.Plugin.UPDATE_CHANNEL_LABEL)
                // The combo box lists every UpdateChannel entry in declaration order.
                comboBox(UpdateChannel.entries).applyToComponent {
                    // The initial selection is taken from channel at the moment the panel is
                    // built.
                    selectedItem = channel
                    addActionListener {
                        // The selected item is cast as nullable and falls back to the current
                        // channel, so a null selection never clears channel.
                        channel = selectedItem as UpdateChannel? ?: channel
                    }
                }
            }
        }
        cell(updateChannel) {
            horizontalAlignFill()
            init()
        }
    }

    private fun Panel.languagesSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}): Row {
        return row {
            val languages = panelBuilder {
                row {
                    titledSeparator(Text.Languages.LABEL) {
                        noGaps()
                    }
                }
                row {
                    // This is the same table instance that backs the languageAllowList property,
                    // so edits made here show up through its getter.
                    cell(languageTable) {
                        horizontalAlignFill()
                    }
                }
            }
            cell(languages) {
                horizontalAlignFill()
                init()
            }
        }
    }

    private fun Panel.advancedSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}): Row {
        return row {
            val advancedSettings = panelBuilder {
                row {
                    titledSeparator(Text.Advanced.LABEL) {
                        noGaps()
                    }
                }
                row {
                    // The text field is given a reference to kerberosServicePrincipal, which
                    // starts as an empty string by default.
                    textField(
                        Text.Advanced.KERBEROS_LABEL,
                        this@SettingsForm::kerberosServicePrincipal
                    ) {}
                }
                row {
                    textField(
                        Text.Advanced.AUTH_PROVIDER_LABEL,
                        this@SettingsForm::authenticationProvider
                    ) {
                        // A small top gap separates the second text field from the Kerberos field
                        // above it.
                        gaps {
                            small { top() }
                        }
                    }
                }
            }
            cell(advancedSettings) {
                horizontalAlignFill()
                init()
            }
        }
    }

    /**
     * Holds the section titles and control labels, grouped by section, taken from
     * CopilotBundleEx.ApplicationConfigurable. SETTINGS_LINK is the only compile-time constant.
     */
    object Text {
        object General {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.generalGroup
            val SETTINGS_LABEL = CopilotBundleEx.ApplicationConfigurable.settingsLink
            /**
             * This is the address opened by the general section's browser link.
             */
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
        object Accessibility {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.accessibilityGroup
            val ENABLE_SCREENREADER_LABEL = CopilotBundleEx.ApplicationConfigurable.enableScreenReaderLabel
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
            val AUTH_PROVIDER_LABEL = CopilotBundleEx.ApplicationConfigurable.authProviderLabel
        }
    }
}
