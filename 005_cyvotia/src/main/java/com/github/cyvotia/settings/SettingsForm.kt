package com.github.cyvotia.settings

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.settings.language.LanguageAllowList
import com.github.cyvotia.settings.language.LanguageTable
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.textField
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Color
import javax.swing.JComponent

/**
 * Swing panel that keeps every setting as a mutable field of the form. Each section is built as
 * its own nested panel and placed in one row of the form's panel. Controls receive references to
 * these fields rather than copies of their values.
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
    var clientFetch: Boolean = false
) : BorderLayoutPanel() {

    /**
     * Holds the last colour that was set, so it comes back when the checkbox is checked again.
     */
    private var savedColorForCompletions: Color? = colorForCompletions
    /**
     * Read from whether colorForCompletions is set. The colour checkbox clears colorForCompletions
     * when unchecked and restores the saved colour when checked.
     */
    internal var isColorForCompletionsEnabled: Boolean
        get() = colorForCompletions != null
        set(value) {
            if (value) {
                colorForCompletions = colorForCompletions ?: savedColorForCompletions
            } else {
                savedColorForCompletions = colorForCompletions ?: savedColorForCompletions
                colorForCompletions = null
            }
        }
    /**
     * Must be declared before the init block. Kotlin runs initializers in order, so
     * languagesSettingsPanel would otherwise read an uninitialized table.
     */
    internal val languageTable = LanguageTable(languageAllowList)

    /**
     * The table owns the list. The setter copies the given languages into the existing list
     * instead of replacing it, so the table keeps working on the same instance.
     */
    var languageAllowList: LanguageAllowList
        get() = languageTable.allowList
        set(value) = languageTable.allowList.updateLanguages(value)

    init {
        // Runs after all property initializers above, so every field a section reads already holds
        // its constructor value.
        addToCenter(settingsPanel())
    }

    /**
     * Sections are stacked in an inner panel, which is then placed as a single cell in an outer
     * panel that the form shows.
     */
    private fun settingsPanel(): DialogPanel =
        panelBuilder {
            // The first section has no top gap. Every following section gets a small top gap to
            // separate it from the one above.
            generalSettingsPanel()
            editorSettingsPanel { gaps { small { top() } } }
            // The accessibility section only appears on macOS. Elsewhere isScreenReaderEnabled has
            // no control and keeps whatever value it was given.
            if (SystemInfo.isMac)
                accessibilitySettingsPanel { gaps { small { top() } } }
            pluginSettingsPanel { gaps { small { top() } } }
            languagesSettingsPanel { gaps { small { top() } } }
            advancedSettingsPanel { gaps { small { top() } } }
        }.let { container ->
            panelBuilder {
                row { cell(container) }
            }
        }

    /**
     * Adds a general settings panel to this [Panel].
     *
     * @param init an optional configuration block for the general settings cell.
     * @return A [Row] representing the general settings row.
     */
    private fun Panel.generalSettingsPanel(
        init: Cell<out JComponent>.() -> Unit = {}
    ): Row =
        row {
            val generalSettings = panelBuilder {
                row { label(Text.General.LABEL) }
                // Opens the fixed URL in SETTINGS_LINK.
                row { browserLink(Text.General.SETTINGS_LABEL, Text.General.SETTINGS_LINK) }
            }
            cell(generalSettings) { init() }
        }

    /**
     * Adds an editor settings panel to this [Panel].
     *
     * @param init an optional configuration block for the editor settings cell.
     * @return A [Row] representing the editor settings row.
     */
    private fun Panel.editorSettingsPanel(
        init: Cell<out JComponent>.() -> Unit = {}
    ): Row =
        row {
            val editorSettings = panelBuilder {
                row { label(Text.Editor.LABEL) }
                row {
                    // The field is passed by reference, so this checkbox and
                    // isAutoShowCompletionsEnabled refer to the same state.
                    checkBox(
                        text = Text.Editor.ENABLE_COMPLETIONS_LABEL,
                        property = this@SettingsForm::isAutoShowCompletionsEnabled
                    ) {
                        gaps { small { top() } }
                    }
                }
                row {
                    checkBox(
                        text = Text.Editor.SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL,
                        property = this@SettingsForm::isShowIdeCompletionsSideBySideEnabled
                    ) {
                        gaps { small { top() } }
                    }
                }
                // Built as a Row extension so the colour checkbox can be placed in any row, not
                // only inside the editor section.
                row { colorForCompletionsPanel() }
            }
            cell(editorSettings) { init() }
        }

    /**
     * Adds a section for configuring color settings for completions by this [Row].
     *
     * @param init an optional configuration block for the cell.
     */
    internal fun Row.colorForCompletionsPanel(
        init: Cell<out JComponent>.() -> Unit = {}
    ) {
        // The colour checkbox gets its own nested panel, one level deeper than the other editor
        // checkboxes.
        val colorPanel = panelBuilder {
            row {
                checkBox(
                    text = Text.Editor.COLOR_FOR_COMPLETIONS_LABEL,
                    property = this@SettingsForm::isColorForCompletionsEnabled
                ) {
                    gaps { small { top() } }
                }
            }
        }

        cell(colorPanel) { init() }
    }

    /**
     * Adds an accessibility settings panel to the given [Panel].
     *
     * @param init an optional configuration block for the accessibility settings cell.
     * @return A [Row] representing the accessibility settings row.
     */
    private fun Panel.accessibilitySettingsPanel(
        init: Cell<out JComponent>.() -> Unit = {},
    ): Row = row {
        val accessibilitySettings = panelBuilder {
            row { label(Text.Accessibility.LABEL) }
            row {
                checkBox(
                    text = Text.Accessibility.ENABLE_SCREENREADER_LABEL,
                    property = this@SettingsForm::isScreenReaderEnabled
                ) {
                    gaps { small { top() } }
                }
            }
        }
        cell(accessibilitySettings) { init() }
    }

    /**
     * Adds a plugin settings panel to the given [Panel].
     *
     * @param init an optional configuration block for the plugin settings cell.
     * @return A [Row] representing the plugin settings row.
     */
    private fun Panel.pluginSettingsPanel(
        init: Cell<out JComponent>.() -> Unit = {}
    ): Row = row {
        val pluginSettings = panelBuilder {
            row { label(Text.Plugin.LABEL) }
            // Built as a Row extension, like colorForCompletionsPanel, so the channel selector can
            // be placed in other rows too.
            row { updateChannelPanel() }
            row {
                checkBox(
                    text = Text.Plugin.CHECK_FOR_UPDATES_LABEL,
                    property = this@SettingsForm::isCheckForPluginUpdatesEnabled
                ) {
                    gaps { small { top() } }
                }
            }
        }
        cell(pluginSettings) { init() }
    }

    /**
     * Renders the update channel settings panel within the given [Row].
     *
     * @param init the configuration block for the cell
     */
    internal fun Row.updateChannelPanel(
        init: Cell<out JComponent>.() -> Unit = {}
    ) {
        val updateChannelSettings = panelBuilder {
            row {
                label(Text.Plugin.UPDATE_CHANNEL_LABEL)
                // Entries appear in the order the UpdateChannel constants are declared.
                comboBox(UpdateChannel.values().toList())
                    .bindItem({ channel }, { channel = it ?: UpdateChannel.Stable })
            }
        }

        cell(updateChannelSettings) { init() }
    }

    /**
     * Renders the languages settings panel within the given [Panel].
     *
     * @param init the configuration block for the cell
     * @return the [Row] representing the languages settings panel
     */
    private fun Panel.languagesSettingsPanel(
        init: Cell<out JComponent>.() -> Unit = {}
    ): Row = row {
        val languagesSettings = panelBuilder {
            row { label(Text.Languages.LABEL) }
            // This is the same table that backs languageAllowList. Edits made here are visible
            // through that property.
            row { cell(languageTable) }
        }
        cell(languagesSettings) { init() }
    }

    /**
     * Renders the advanced settings panel within the given [Panel].
     *
     * @param init the configuration block for the cell
     * @return the [Row] representing the advanced settings panel
     */
    private fun Panel.advancedSettingsPanel(
        init: Cell<out JComponent>.() -> Unit = {}
    ): Row = row {
        val advancedSettings = panelBuilder {
            row { label(Text.Advanced.LABEL) }
            row {
                checkBox(
                    text = Text.Advanced.USE_EDITOR_NETWORKING_LABEL,
                    property = this@SettingsForm::clientFetch
                ) {
                    gaps { small { top() } }
                }
            }
            row {
                // Starts with an empty string when no principal is given. Any value is accepted as
                // typed.
                textField(
                    text = Text.Advanced.KERBEROS_LABEL,
                    property = this@SettingsForm::kerberosServicePrincipal
                ) {
                    gaps { small { top() } }
                }
            }
            row {
                // Like kerberosServicePrincipal, this is a free-text field that defaults to an
                // empty string.
                textField(
                    text = Text.Advanced.AUTH_PROVIDER_LABEL,
                    property = this@SettingsForm::authenticationProvider
                ) {
                    gaps { small { top() } }
                }
            }
        }
        cell(advancedSettings) { init() }
    }

    /**
     * Object containing localized text labels grouped by configuration section.
     */
    object Text {
        /** Texts for the General settings section. */
        object General {
            /** Group label text. */
            val LABEL: String = CopilotBundleEx.ApplicationConfigurable.generalGroup

            /** Label text for the settings link. */
            val SETTINGS_LABEL: String = CopilotBundleEx.ApplicationConfigurable.settingsLink

            /** URL for Copilot settings. */
            const val SETTINGS_LINK: String = "https://github.com/settings/copilot"

            /** Label text for the proxy link. */
            val PROXY_LABEL: String = CopilotBundleEx.ApplicationConfigurable.proxyLink
        }

        /** Texts for the Editor settings section. */
        object Editor {
            /** Group label text. */
            val LABEL: String = CopilotBundleEx.ApplicationConfigurable.editorGroup

            /** Label text for automatically showing completions. */
            val ENABLE_COMPLETIONS_LABEL: String =
                CopilotBundleEx.ApplicationConfigurable.enableCompletionsLabel

            /** Label text for showing IDE completions side by side. */
            val SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL: String =
                CopilotBundleEx.ApplicationConfigurable.ideCompletionsText

            /** Label text for the completions color option. */
            val COLOR_FOR_COMPLETIONS_LABEL: String =
                CopilotBundleEx.ApplicationConfigurable.enableInlayTextColorLabel

            /** Label text for the color settings link. */
            val SHOW_COLOR_SETTINGS_LABEL: String =
                CopilotBundleEx.ApplicationConfigurable.enableInlayTextColorSettingLink
        }

        /** Texts for the Accessibility settings section. */
        object Accessibility {
            /** Group label text. */
            val LABEL: String = CopilotBundleEx.ApplicationConfigurable.accessibilityGroup

            /** Label text for the screen reader option. */
            val ENABLE_SCREENREADER_LABEL: String =
                CopilotBundleEx.ApplicationConfigurable.enableScreenReaderLabel
        }

        /** Texts for the Plugin settings section. */
        object Plugin {
            /** Group label text. */
            val LABEL: String = CopilotBundleEx.ApplicationConfigurable.pluginGroup

            /** Label text for the update channel. */
            val UPDATE_CHANNEL_LABEL: String = CopilotBundleEx.ApplicationConfigurable.channelLabel

            /** Label text for checking for plugin updates. */
            val CHECK_FOR_UPDATES_LABEL: String = CopilotBundleEx.ApplicationConfigurable.checkForUpdatesLabel
        }

        /** Texts for the Languages settings section. */
        object Languages {
            /** Group label text. */
            val LABEL: String = CopilotBundleEx.ApplicationConfigurable.languagesGroup
        }

        /** Texts for the Advanced settings section. */
        object Advanced {
            /** Group label text. */
            val LABEL: String = CopilotBundleEx.ApplicationConfigurable.advancedGroup

            /** Label text for the Kerberos service principal. */
            val KERBEROS_LABEL: String = CopilotBundleEx.ApplicationConfigurable.kerberosLabel

            /** Label text for the authentication provider. */
            val AUTH_PROVIDER_LABEL: String = CopilotBundleEx.ApplicationConfigurable.authProviderLabel

            /** Label text for using editor networking. */
            val USE_EDITOR_NETWORKING_LABEL: String = CopilotBundleEx.ApplicationConfigurable.clientFetchLabel
        }
    }
}
