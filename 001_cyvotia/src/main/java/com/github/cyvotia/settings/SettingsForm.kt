/*
 * Builds the plugin's Swing settings form as nested DSL panels, one per section: general,
 * accessibility (macOS only), plugin updates, authentication and telemetry. Each section builds
 * its own inner panel and places it in a horizontally filling cell of an outer row. The form's
 * values live in its mutable constructor properties: checkboxes and the text field get references
 * to them, and the channel dropdown writes back when its selection changes. The general section
 * listens on the application message bus and, on the first Ready status, swaps its sign-in link
 * for the account settings link on the Swing event thread.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.platform.utils.ProjectUtils
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusListener
import com.github.cyvotia.ui.component.onChange
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.description
import com.github.cyvotia.ui.dsl.dropdown
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.textField
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.ide.BrowserUtil
import com.intellij.ide.DataManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.components.ActionLink
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.components.BorderLayoutPanel

import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * The constructor values are what the controls show when the layout is built, and the defaults
 * apply when a caller passes nothing.
 */
class SettingsForm(
    var isScreenReaderEnabled: Boolean = false,
    var channel: UpdateChannel = UpdateChannel.Stable,
    var isCheckForPluginUpdatesEnabled: Boolean = false,
    var authenticationProvider: String = "",
    var preferredAccount: String = "",
    var isTelemetryEnabled: Boolean = true,
    var chatNaturalLanguage: String = "",
    var inlineGutterIconEnabled: Boolean = true,
) : BorderLayoutPanel() {

    // Open only while the form is displayed and the sign-in link is still shown.
    private var authStatusConnection: MessageBusConnection? = null
    private var authStatusLinks: Pair<ActionLink, ActionLink>? = null

    init {
        // The layout is built once, during construction, so every section reads the form's
        // properties and the sign-in state as they are at that moment.
        addToCenter(settingsPanel())
    }

    override fun addNotify() {
        super.addNotify()
        val links = authStatusLinks ?: return
        // A Ready sent while the form was not displayed reached no listener.
        if (links.first.isVisible && GitHubService.getInstance().isSignedIn) {
            links.first.isVisible = false
            links.second.isVisible = true
        }
        if (authStatusConnection == null) subscribeToAuthStatusChange(links.first, links.second)
    }

    override fun removeNotify() {
        authStatusConnection?.disconnect()
        authStatusConnection = null
        super.removeNotify()
    }

    /**
     * Sections are added in a fixed order, and every section after the first gets a large top gap
     * through its init lambda. The assembled container is then wrapped in a second panel whose
     * single cell fills the row horizontally, so the sections stretch to the dialog width.
     */
    private fun settingsPanel(): DialogPanel {
        val container = panelBuilder {
            generalSettingsPanel(this)

            if (SystemInfo.isMac) {
                accessibilitySettingsPanel(this) {
                    gaps { large { top() } }
                }
            }

            pluginSettingsPanel(this) { gaps { large { top() } } }
            authenticationSettingsPanel(this)
            {
                gaps { large { top() } }
            }
            telemetrySettingsPanel(this)
            {
                gaps { large { top() } }
            }
        }

        return panelBuilder {
            row {
                cell(container) {
                    horizontalAlignFill()
                }
            }
        }
    }

    /**
     * The init lambda runs last on the section's cell, after the horizontal fill, which lets the
     * caller add spacing without changing the section itself; by default it does nothing.
     */
    private fun generalSettingsPanel(panel: Panel, init: Cell<out JComponent>.() -> Unit = {}): Row {
        return panel.row {
            // Read only once, when the form is built: exactly one of the two links starts out
            // visible, and only the status subscription changes that afterwards.
            val isSignedIn = GitHubService.getInstance().isSignedIn

            val signInLink = ActionLink(Text.General.SIGN_IN_LABEL) {
                // Clicking starts an interactive login for whichever project
                // ProjectUtils.getBestProject returns.
                GitHubService.getInstance().loginInteractive(ProjectUtils.getBestProject())
            }.apply {
                isVisible = !isSignedIn
            }

            val accountSettingsLink = ActionLink(Text.General.SETTINGS_LABEL) {
                BrowserUtil.browse(Text.General.SETTINGS_LINK)
            }.apply {
                isVisible = isSignedIn
            }

            // The subscription has to come after both links exist, because its listener captures
            // them in order to toggle their visibility.
            subscribeToAuthStatusChange(signInLink, accountSettingsLink)

            val generalSettings = panelBuilder {
                row {
                    titledSeparator(Text.General.LABEL) { noGaps() }
                }

                row {
                    cell(signInLink) {
                        gaps { medium { top() } }
                    }

                    cell(accountSettingsLink) {
                        gaps { medium { top() } }
                    }
                }
            }

            cell(generalSettings) {
                horizontalAlignFill()
                init()
            }
        }
    }

    private fun accessibilitySettingsPanel(panel: Panel, init: Cell<out JComponent>.() -> Unit = {}): Row {
        return panel.row {
            val accessibilitySettings = panelBuilder {
                row {
                    titledSeparator(Text.Accessibility.LABEL) { noGaps() }
                }

                row {
                    // The checkbox is given a reference to the form's own isScreenReaderEnabled
                    // property, so toggling it affects that field, not a copy.
                    checkBox(
                        Text.Accessibility.ENABLE_SCREENREADER_LABEL,
                        this@SettingsForm::isScreenReaderEnabled
                    ) {
                        gaps { medium { top() } }
                    }
                }
            }

            cell(accessibilitySettings) {
                horizontalAlignFill()
                init()
            }
        }
    }

    /**
     * The telemetry section places a description row under its checkbox, separated by a small top
     * gap.
     */
    private fun telemetrySettingsPanel(panel: Panel, init: Cell<out JComponent>.() -> Unit = {}): Row {
        return panel.row {
            val telemetrySettings = panelBuilder {
                row {
                    titledSeparator(Text.Telemetry.LABEL) { noGaps() }
                }

                row {
                    checkBox(
                        Text.Telemetry.ENABLE_TELEMETRY_LABEL,
                        this@SettingsForm::isTelemetryEnabled
                    ) {
                        gaps { medium { top() } }
                    }
                }

                row {
                    description(Text.Telemetry.TELEMETRY_DESCRIPTION) {
                        gaps { small { top() } }
                    }
                }
            }

            cell(telemetrySettings) {
                horizontalAlignFill()
                init()
            }
        }
    }

    /**
     * The outer cell gets noGaps before init, so whatever gaps the caller's lambda sets are
     * applied last.
     */
    private fun pluginSettingsPanel(panel: Panel, init: Cell<out JComponent>.() -> Unit = {}): Row {
        return panel.row {
            val pluginSettings = panelBuilder {
                row {
                    titledSeparator(Text.Plugin.LABEL) { noGaps() }
                }

                row {
                    updateChannelPanel(this) {
                        gaps { small { top(offset = 2) } }
                    }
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

            cell(pluginSettings) {
                noGaps()
                horizontalAlignFill()
                init()
            }
        }
    }

    /**
     * Unlike the section builders, this returns nothing: it adds its panel as a cell of the row it
     * is given.
     */
    private fun updateChannelPanel(row: Row, init: Cell<out JComponent>.() -> Unit = {}) {
        val updateChannel = panelBuilder {
            row {
                label(Text.Plugin.UPDATE_CHANNEL_LABEL) { noGaps() }

                // The dropdown lists every UpdateChannel entry, which is why the cast in onChange
                // always yields an UpdateChannel.
                dropdown(UpdateChannel.entries) {
                    gaps { medium { left() } }
                    applyToComponent {
                        // The current channel is preselected before the change listener is
                        // attached, so that initial selection never reaches the write-back.
                        selectedItem = channel
                        onChange { channel = it.selectedItem as UpdateChannel }
                    }
                }
            }
        }

        row.cell(updateChannel) {
            noGaps()
            init()
        }
    }

    /**
     * The authentication section has a text field tied to authenticationProvider, followed by a
     * description, each separated by a small top gap.
     */
    private fun authenticationSettingsPanel(panel: Panel, init: Cell<out JComponent>.() -> Unit = {}): Row {
        return panel.row {
            val authenticationSettings = panelBuilder {
                row {
                    titledSeparator("Authentication") { noGaps() }
                }

                row {
                    textField(
                        Text.Authentication.AUTH_PROVIDER_LABEL,
                        this@SettingsForm::authenticationProvider
                    ) {
                        gaps { small { top() } }
                    }
                }

                row {
                    description(Text.Authentication.AUTH_PROVIDER_DESCRIPTION) {
                        gaps { small { top() } }
                    }
                }
            }

            cell(authenticationSettings) {
                horizontalAlignFill()
                init()
            }
        }
    }

    // Once Copilot reports Ready, swaps the sign-in link for the account settings link.
    private fun subscribeToAuthStatusChange(
        signInLink: ActionLink,
        accountSettingsLink: ActionLink
    ) {
        authStatusLinks = signInLink to accountSettingsLink
        if (!isDisplayable || !signInLink.isVisible) return
        val messageBus = ApplicationManager.getApplication().messageBus
        // Any status other than Ready is ignored, and the connection stays open until Ready
        // arrives or the form is removed from display.
        val connection = messageBus.connect()
        authStatusConnection = connection

        connection.subscribe(CopilotStatusListener.TOPIC, CopilotStatusListener { status, _ ->
            if (status == CopilotStatus.Ready) {
                // Disconnecting on the first Ready means the swap happens once, even if Ready is
                // published again.
                connection.disconnect()
                // The listener can run on whatever thread publishes the status, so the Swing
                // changes are deferred to the event dispatch thread.
                SwingUtilities.invokeLater {
                    signInLink.isVisible = false
                    accountSettingsLink.isVisible = true
                    // The parent is revalidated and repainted so the row reflows after the
                    // visibility change; a link that has no parent is skipped.
                    signInLink.parent?.revalidate()
                    signInLink.parent?.repaint()
                }
            }
        })
    }

    /**
     * Looks up the Settings dialog from this component's data context and selects the first
     * configurable of the given class. The !! throws if the form is not inside a settings dialog,
     * while a class that cannot be found just returns without any change.
     */
    private fun <T : Configurable> openSettingsPage(configurableToOpen: Class<T>) {
        val dataContext = DataManager.getInstance().getDataContext(this)

        val settings: Settings = Settings.KEY.getData(dataContext)!!
        val options: Configurable? = settings.find(configurableToOpen)

        if (options == null)
            return

        settings.select(options)
    }

    /**
     * Groups the display strings by section; apart from SETTINGS_LINK and INLINE_GUTTER_ICON_LABEL
     * (read from CopilotBundleEx.InlineChat), each is read from
     * CopilotBundleEx.ApplicationConfigurable when its object is first initialized.
     */
    object Text {
        object General {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.generalGroup
            val SETTINGS_LABEL = CopilotBundleEx.ApplicationConfigurable.settingsLink
            /**
             * The account settings link opens this address in the system browser through
             * BrowserUtil.browse.
             */
            const val SETTINGS_LINK = "https://github.com/settings/copilot"
            val SIGN_IN_LABEL = CopilotBundleEx.ApplicationConfigurable.signInLink
        }

        object CopilotChat {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.copilotChatGroup
            val NATURAL_LANGUAGE_LABEL = CopilotBundleEx.ApplicationConfigurable.copilotChatNaturalLanguageLabel
            val NATURAL_LANGUAGE_INFORMATION = CopilotBundleEx.ApplicationConfigurable.copilotChatNaturalLanguageInformation
        }

        object Editor {
            val INLINE_GUTTER_ICON_LABEL = CopilotBundleEx.InlineChat.gutterIconConfigurationLabel
        }

        object Accessibility {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.accessibilityGroup
            val ENABLE_SCREENREADER_LABEL = CopilotBundleEx.ApplicationConfigurable.enableScreenReaderLabel
        }

        object Telemetry {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.telemetryGroup
            val ENABLE_TELEMETRY_LABEL = CopilotBundleEx.ApplicationConfigurable.enableTelemetryLabel
            val TELEMETRY_DESCRIPTION = CopilotBundleEx.ApplicationConfigurable.telemetryDescription
        }

        object Plugin {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.pluginGroup
            val UPDATE_CHANNEL_LABEL = CopilotBundleEx.ApplicationConfigurable.channelLabel
            val CHECK_FOR_UPDATES_LABEL = CopilotBundleEx.ApplicationConfigurable.checkForUpdatesLabel
        }

        object Authentication {
            val AUTH_PROVIDER_LABEL = CopilotBundleEx.ApplicationConfigurable.authProviderLabel
            val AUTH_PROVIDER_DESCRIPTION = CopilotBundleEx.ApplicationConfigurable.authProviderDescription
        }
    }
}
