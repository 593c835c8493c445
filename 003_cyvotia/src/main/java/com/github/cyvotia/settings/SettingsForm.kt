/*
 * Builds a Swing settings form whose public mutable fields hold the option values: the constructor
 * arguments seed them, each control starts from its field, and edits write straight back into it.
 * The constructor builds the UI once, in one fixed pass, and places it in the centre of the panel.
 * Checkboxes and text fields are bound through property references. Dropdowns and the color picker
 * copy their values through change listeners instead. The caller reads the fields (and the
 * language allow list through the table) after the user edits, and two links jump to other pages
 * of the enclosing settings dialog.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.GitHubAccountCredentials
import com.github.cyvotia.chat.inline.status.CachingInlineChatStatusService
import com.github.cyvotia.github.IdeaGitHubAccounts
import com.github.cyvotia.lang.agent.commands.FetchStrategy
import com.github.cyvotia.settings.language.LanguageAllowList
import com.github.cyvotia.settings.language.LanguageTable
import com.github.cyvotia.ui.component.onChange
import com.github.cyvotia.ui.dsl.*
import com.intellij.application.options.colors.ColorAndFontOptions
import com.intellij.ide.DataManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.OptionsBundle
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.net.HttpProxyConfigurable
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Color
import java.util.Locale
import javax.swing.JComponent
import org.jetbrains.plugins.github.ui.GithubSettingsConfigurable

/**
 * The fields are the form's model and are read and written by the controls, so reading them any
 * time after construction gives the user's current choices. Controls that are not built (screen
 * reader off macOS, gutter icon when inline chat is off) leave their field at the constructor
 * value.
 */
@Suppress("TooManyFunctions", "LongParameterList")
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
    var preferredAccount: String = "",
    var fetchStrategy: FetchStrategy = FetchStrategy.Auto,
    var chatNaturalLanguage: String = CopilotChatLocale.getLocaleByLanguageName(Locale.getDefault().language)
        .displayName,
    var inlineGutterIconEnabled: Boolean = true,
) : BorderLayoutPanel() {

    /**
     * Derived once, at construction, from whether a color was passed in: null gives false and the
     * picker starts disabled. After that the checkbox writes it through its property binding,
     * independent of colorForCompletions.
     */
    internal var isColorForCompletionsEnabled: Boolean = colorForCompletions != null

    /**
     * The table owns the allow list that was passed in, and both accessors below go through it
     * rather than through a separate field.
     */
    internal val languageTable = LanguageTable(languageAllowList)

    /**
     * The UI is built only here, so the Mac check and the inline-chat check inside are evaluated
     * once per form instance.
     */
    init {
        addToCenter(
            settingsPanel()
        )
    }

    /**
     * Returns the table's live list object, so later edits in the table show up in it.
     */
    fun getLanguageAllowList(): LanguageAllowList = languageTable.allowList
    /**
     * Copies the given languages into the table's existing list instead of replacing it, so the
     * reference handed out by the getter stays the one the table edits.
     */
    fun setLanguageAllowList(languageAllowList: LanguageAllowList) = languageTable.allowList
        .updateLanguages(languageAllowList)

    /**
     * Sections are stacked in a fixed order. Every section after General gets a large top gap
     * through its init lambda, which runs after the section's own alignment settings.
     */
    private fun settingsPanel(): DialogPanel {
        val container = com.github.cyvotia.ui.component.Panel.panelBuilder {
            generalSettingsPanel(this@panelBuilder)
            editorSettingsPanel(this@panelBuilder) { gaps { large { top() } } }
            copilotChatSettingsPanel(this@panelBuilder) { gaps { large { top() } } }
            // Accessibility exists only on macOS, so elsewhere isScreenReaderEnabled is never
            // shown or changed by this form.
            if (SystemInfo.isMac) {
                accessibilitySettingsPanel(this@panelBuilder) { gaps { large { top() } } }
            }
            pluginSettingsPanel(this@panelBuilder) { gaps { large { top() } } }
            authenticationSettingsPanel(this@panelBuilder) { gaps { large { top() } } }
            languagesSettingsPanel(this@panelBuilder) { gaps { large { top() } } }
            advancedSettingsPanel(this@panelBuilder) { gaps { large { top() } } }
        }
        // The stacked sections are wrapped in one outer single-row panel so that the whole column
        // fills the width as a single cell.
        return com.github.cyvotia.ui.component.Panel.panelBuilder {
            row {
                cell(container) { horizontalAlignFill() }
            }
        }
    }

    /**
     * Each section builder follows the same pattern: build an inner panel, put it in one cell of a
     * new row of the given panel, fill horizontally, then run the caller's init so its extra gaps
     * are applied last.
     */
    private fun generalSettingsPanel(panel: Panel, init: Cell<JComponent>.() -> Unit = {}): Row {
        return panel.row {
            cell(
                com.github.cyvotia.ui.component.Panel.panelBuilder {
                    row {
                        titledSeparator(Text.General.LABEL) { noGaps() }
                    }
                    row {
                        link(Text.General.SETTINGS_LABEL, "https://github.com/settings/copilot") {
                            gaps { medium { top() } }
                        }
                    }
                    row {
                        // Passes a lambda instead of an address, so clicking opens the IDE proxy
                        // page inside the current settings dialog through openSettingsPage.
                        link(Text.General.PROXY_LABEL, { openSettingsPage(HttpProxyConfigurable::class.java) }) {
                            gaps { small { top() } }
                        }
                    }
                }
            ) {
                horizontalAlignFill()
                init()
            }
        }
    }

    /**
     * The chat language dropdown offers CopilotChatLocale's locale names and stores the chosen
     * name as a string. The default value comes from mapping the JVM default locale's language
     * through CopilotChatLocale.
     */
    private fun copilotChatSettingsPanel(panel: Panel, init: Cell<JComponent>.() -> Unit = {}): Row {
        return panel.row {
            cell(
                com.github.cyvotia.ui.component.Panel.panelBuilder {
                    row {
                        titledSeparator(Text.CopilotChat.LABEL) { noGaps() }
                    }
                    row {
                        label(Text.CopilotChat.NATURAL_LANGUAGE_LABEL) { noGaps() }
                        // The selection is set from chatNaturalLanguage before the listener is
                        // registered, so the initial assignment does not go through the handler
                        // below.
                        dropdown(
                            CopilotChatLocale.getLocaleNames()
                        ) {
                            gaps { medium { left() } }
                            applyToComponent {
                                selectedItem = chatNaturalLanguage
                                onChange {
                                    // A null selection is stored as an empty string, so
                                    // chatNaturalLanguage itself is never null.
                                    chatNaturalLanguage = selectedItem?.toString() ?: ""
                                }
                            }
                        }
                    }
                    row {
                        description(
                            Text.CopilotChat.NATURAL_LANGUAGE_INFORMATION
                        ) { gaps { medium { top() } } }
                    }
                }
            ) {
                horizontalAlignFill()
                init()
            }
        }
    }

    /**
     * The editor section binds the two completion checkboxes to their fields and adds the color
     * row at the end. The gutter icon row appears only when inline chat is enabled.
     */
    private fun editorSettingsPanel(panel: Panel, init: Cell<JComponent>.() -> Unit = {}): Row {
        return panel.row {
            cell(
                com.github.cyvotia.ui.component.Panel.panelBuilder {
                    row {
                        titledSeparator(Text.Editor.LABEL) { noGaps() }
                    }
                    row {
                        checkBox(
                            Text.Editor.ENABLE_COMPLETIONS_LABEL,
                            this@SettingsForm::isAutoShowCompletionsEnabled
                        ) {
                            gaps { medium { top() } }
                        }
                    }
                    row {
                        checkBox(
                            Text.Editor.SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL,
                            this@SettingsForm::isShowIdeCompletionsSideBySideEnabled
                        ) {
                            gaps { small { top() } }
                        }
                    }
                    // A new status service instance is asked once while the form is built. If it
                    // reports inline chat disabled, the row is omitted and inlineGutterIconEnabled
                    // keeps its constructor value.
                    if (CachingInlineChatStatusService().isGloballyEnabled()) {
                        row {
                            checkBox(
                                Text.Editor.INLINE_GUTTER_ICON_LABEL,
                                this@SettingsForm::inlineGutterIconEnabled
                            ) {
                                gaps { small { top() } }
                            }
                        }
                    }
                    row {
                        // The color controls go into the same row as an inner panel, so the
                        // checkbox, picker and link line up on one line.
                        colorForCompletionsPanel(this) { gaps { small { top() } } }
                    }
                }
            ) {
                horizontalAlignFill()
                init()
            }
        }
    }

    /**
     * The checkbox drives both isColorForCompletionsEnabled, through its binding, and
     * colorForCompletions, through its listener. The picker's action listener updates the color
     * only while the user picks from it.
     */
    private fun colorForCompletionsPanel(row: Row, init: Cell<JComponent>.() -> Unit = {}) {
        row.cell(
            com.github.cyvotia.ui.component.Panel.panelBuilder {
                row {
                    val checkBox = checkBox(
                        Text.Editor.COLOR_FOR_COMPLETIONS_LABEL,
                        this@SettingsForm::isColorForCompletionsEnabled
                    ) {
                        noGaps()
                    }
                    // The picker is sized in scaled pixels, so it keeps its 56 by 15 proportion on
                    // HiDPI screens.
                    colorPicker {
                        preferredSize(JBUI.scale(56), JBUI.scale(15))
                        gaps { medium { left() } }
                        applyToComponent {
                            // Enabled state starts from the derived flag. For example,
                            // constructing with colorForCompletions = null disables the picker
                            // until the box is ticked.
                            isEnabled = isColorForCompletionsEnabled
                            // Unticking disables the picker and clears colorForCompletions to
                            // null. Ticking again re-enables the picker and takes its current
                            // color.
                            checkBox.onChange {
                                // Example: the form starts with a red color, the user unticks, so
                                // colorForCompletions becomes null. The picker still holds red, so
                                // ticking again restores red. If the picker never had a color,
                                // ticking stores null.
                                this@applyToComponent.isEnabled = it.isSelected
                                if (!this@applyToComponent.isEnabled) {
                                    colorForCompletions = null
                                } else {
                                    colorForCompletions = this@applyToComponent.selectedColor
                                }
                            }
                            // Seeds the picker after the checkbox listener is attached but before
                            // the action listener, so this initial value is not routed through the
                            // action listener.
                            selectedColor = colorForCompletions
                            addActionListener {
                                colorForCompletions = this@applyToComponent.selectedColor
                            }
                        }
                    }
                    // Opens the IDE color scheme editor at the language defaults entry for inlay
                    // hint text without background. The entry is found through the data context of
                    // this form.
                    link(
                        Text.Editor.SHOW_COLOR_SETTINGS_LABEL,
                        {
                            ColorAndFontOptions.selectOrEditColor(
                                DataManager.getInstance().getDataContext(this@SettingsForm),
                                OptionsBundle.message("options.attribute.descriptor.inlay.hint.text.without.background"),
                                OptionsBundle.message("options.language.defaults.display.name")
                            )
                        }
                    ) { gaps { medium { left() } } }
                }
            }
        ) {
            noGaps()
            init()
        }
    }

    /**
     * Only built on macOS, as the caller decides. It holds a single checkbox bound to
     * isScreenReaderEnabled.
     */
    private fun accessibilitySettingsPanel(panel: Panel, init: Cell<JComponent>.() -> Unit = {}): Row {
        return panel.row {
            cell(
                com.github.cyvotia.ui.component.Panel.panelBuilder {
                    row {
                        titledSeparator(Text.Accessibility.LABEL) { noGaps() }
                    }
                    row {
                        checkBox(
                            Text.Accessibility.ENABLE_SCREENREADER_LABEL,
                            this@SettingsForm::isScreenReaderEnabled
                        ) {
                            gaps { medium { top() } }
                        }
                    }
                }
            ) {
                horizontalAlignFill()
                init()
            }
        }
    }

    /**
     * The plugin section suppresses its own cell gaps and uses small top offsets of 2 and 4
     * between its rows. The large top gap still comes from the caller's init.
     */
    private fun pluginSettingsPanel(panel: Panel, init: Cell<JComponent>.() -> Unit = {}): Row {
        return panel.row {
            cell(
                com.github.cyvotia.ui.component.Panel.panelBuilder {
                    row {
                        titledSeparator(Text.Plugin.LABEL) { noGaps() }
                    }
                    row {
                        updateChannelPanel(this) { gaps { small { top(offset = 2) } } }
                    }
                    row {
                        checkBox(
                            Text.Plugin.CHECK_FOR_UPDATES_LABEL,
                            this@SettingsForm::isCheckForPluginUpdatesEnabled
                        ) {
                            gaps { small { top(offset = 4) } }
                        }
                    }
                }
            ) {
                noGaps()
                horizontalAlignFill()
                init()
            }
        }
    }

    /**
     * Internal rather than private, so it can be built on its own. It puts a labelled dropdown of
     * every UpdateChannel value into the given row.
     */
    internal fun updateChannelPanel(row: Row, init: Cell<JComponent>.() -> Unit = {}) {
        row.cell(
            com.github.cyvotia.ui.component.Panel.panelBuilder {
                row {
                    label(Text.Plugin.UPDATE_CHANNEL_LABEL) { noGaps() }
                    dropdown(
                        UpdateChannel.values().asList()
                    ) {
                        gaps { medium { left() } }
                        applyToComponent {
                            selectedItem = channel
                            onChange {
                                // The cast relies on the dropdown holding only UpdateChannel
                                // values. The listener is attached after the initial selection is
                                // set from channel.
                                channel = selectedItem as UpdateChannel
                            }
                        }
                    }
                }
            }
        ) {
            noGaps()
            init()
        }
    }

    /**
     * The language table is shown at a fixed scaled height of 245 and fills the width. Its
     * contents are read back through getLanguageAllowList, not through a field.
     */
    private fun languagesSettingsPanel(panel: Panel, init: Cell<JComponent>.() -> Unit = {}): Row {
        return panel.row {
            cell(
                com.github.cyvotia.ui.component.Panel.panelBuilder {
                    row {
                        titledSeparator(Text.Languages.LABEL) { noGaps() }
                    }
                    row {
                        cell(languageTable) {
                            gaps { medium { top() } }
                            horizontalAlignFill()
                            preferredSize(height = JBUI.scale(245))
                        }
                    }
                }
            ) {
                noGaps()
                horizontalAlignFill()
                init()
            }
        }
    }

    /**
     * The advanced section holds the fetch strategy dropdown and the Kerberos principal text
     * field. The field is bound directly to kerberosServicePrincipal.
     */
    private fun advancedSettingsPanel(panel: Panel, init: Cell<JComponent>.() -> Unit = {}): Row {
        return panel.row {
            cell(
                com.github.cyvotia.ui.component.Panel.panelBuilder {
                    row {
                        titledSeparator(Text.Advanced.LABEL) { noGaps() }
                    }
                    row {
                        label(Text.Advanced.FETCH_STRATEGY_LABEL) { noGaps() }
                        dropdown(
                            FetchStrategy.values().asList()
                        ) {
                            gaps { medium { left() } }
                            applyToComponent {
                                selectedItem = fetchStrategy
                                onChange {
                                    // As with the update channel, the cast holds because the items
                                    // are exactly FetchStrategy.values(), and the initial
                                    // selection is set before the listener is added.
                                    fetchStrategy = selectedItem as FetchStrategy
                                }
                            }
                        }
                    }
                    row {
                        textField(
                            Text.Advanced.KERBEROS_LABEL,
                            this@SettingsForm::kerberosServicePrincipal
                        ) {
                            gaps { small { top() } }
                        }
                    }
                }
            ) {
                horizontalAlignFill()
                init()
            }
        }
    }

    /**
     * The preferred account is stored by id, not by object. The dropdown maps the saved id back to
     * an entry from the IDE's GitHub accounts when it is built.
     */
    private fun authenticationSettingsPanel(panel: Panel, init: Cell<JComponent>.() -> Unit = {}): Row {
        return panel.row {
            cell(
                com.github.cyvotia.ui.component.Panel.panelBuilder {
                    row {
                        titledSeparator("Authentication") { noGaps() }
                    }
                    row {
                        label(Text.Authentication.PREFERRED_ACCOUNT) { noGaps() }
                        // The account list is read once here for the items and again below for the
                        // lookup. Both calls go to IdeaGitHubAccounts at build time.
                        val possibleAccounts = IdeaGitHubAccounts().getPossibleAccounts()
                        dropdown(
                            possibleAccounts
                        ) {
                            gaps { medium { left() } }
                            // If no account id equals preferredAccount, for example when it is
                            // empty, find returns null and the dropdown starts with nothing
                            // selected.
                            applyToComponent {
                                // set to previous value
                                selectedItem = IdeaGitHubAccounts().getPossibleAccounts()
                                    .find { it.id == preferredAccount }
                                onChange {
                                    // Only the id of the chosen credentials is kept. The cast
                                    // assumes every item comes from getPossibleAccounts.
                                    preferredAccount = (selectedItem as GitHubAccountCredentials).id
                                }
                            }
                        }

                        link(
                            Text.Authentication.MANAGE_ACCOUNTS_LINK,
                            {
                                // Opens the GitHub accounts page of the same settings dialog, so
                                // accounts can be managed without leaving it.
                                openSettingsPage(GithubSettingsConfigurable::class.java)
                            }
                        ) {
                            gaps { medium { left() } }
                        }
                    }
                    row {
                        // The provider text is bound directly to authenticationProvider, so every
                        // edit lands in the field.
                        textField(
                            Text.Authentication.AUTH_PROVIDER_LABEL,
                            this@SettingsForm::authenticationProvider
                        ) {
                            gaps { small { top() } }
                        }
                    }
                }
            ) {
                horizontalAlignFill()
                init()
            }
        }

    }

    /**
     * Switches the enclosing settings dialog to the page of the given configurable class. It needs
     * the form to be shown inside a settings dialog, because the dialog is looked up from this
     * component's data context.
     */
    internal fun <T : Configurable> openSettingsPage(configurableToOpen: Class<T>) {
        val dataContext = DataManager.getInstance().getDataContext(this)
        // The non-null assertion throws if the data context has no Settings, for example when the
        // form is displayed outside a settings dialog.
        val settings = Settings.KEY.getData(dataContext)!!
        // If that dialog has no page of the requested class, the method returns without doing
        // anything.
        val configurable = settings.find(configurableToOpen) ?: return
        settings.select(configurable)
    }


    /**
     * Groups the form's labels by section. Each label is read from the resource bundle once, when
     * its nested object is first touched.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    object Text {

        object General {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.generalGroup
            const val SETTINGS_LINK = "https://github.com/settings/copilot"
            val SETTINGS_LABEL = CopilotBundleEx.ApplicationConfigurable.settingsLink
            val PROXY_LABEL = CopilotBundleEx.ApplicationConfigurable.proxyLink
        }

        object CopilotChat {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.copilotChatGroup
            val NATURAL_LANGUAGE_LABEL = CopilotBundleEx.ApplicationConfigurable.copilotChatNaturalLanguageLabel
            val NATURAL_LANGUAGE_INFORMATION = CopilotBundleEx.ApplicationConfigurable.copilotChatNaturalLanguageInformation
        }

        object Editor {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.editorGroup
            val ENABLE_COMPLETIONS_LABEL = CopilotBundleEx.ApplicationConfigurable.enableCompletionsLabel
            val SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL = CopilotBundleEx.ApplicationConfigurable.ideCompletionsText
            val INLINE_GUTTER_ICON_LABEL = CopilotBundleEx.InlineChat.gutterIconConfigurationLabel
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

        object Authentication {
            val MANAGE_ACCOUNTS_LINK = CopilotBundleEx.ApplicationConfigurable.manageAccountsLink
            val AUTH_PROVIDER_LABEL = CopilotBundleEx.ApplicationConfigurable.authProviderLabel
            val PREFERRED_ACCOUNT = CopilotBundleEx.ApplicationConfigurable.preferredAccountLabel
        }

        object Advanced {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.advancedGroup
            val KERBEROS_LABEL = CopilotBundleEx.ApplicationConfigurable.kerberosLabel
            val FETCH_STRATEGY_LABEL = CopilotBundleEx.ApplicationConfigurable.fetchStrategyLabel
        }
    }
}
