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
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.components.ActionLink
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.toMutableProperty
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * Each property is bound to a widget. Constructor values are the initial state shown, and the
 * bindings write user edits back into them.
 */
class SettingsForm(
    var isScreenReaderEnabled: Boolean = false,
    var channel: UpdateChannel = UpdateChannel.Stable,
    var isCheckForPluginUpdatesEnabled: Boolean = false,
    var authenticationProvider: String = "",
    var preferredAccount: String = "",
    var isPreferDeviceCodeFlow: Boolean = false,
    var isTelemetryEnabled: Boolean = true,
) : BorderLayoutPanel() {

    // Open only while the form is displayed and the sign-in link is still shown.
    private var authStatusConnection: MessageBusConnection? = null
    private var authStatusLinks: Pair<ActionLink, ActionLink>? = null

    init {
        addToCenter(settingsPanel())
    }

    override fun addNotify() {
        super.addNotify()
        val links = authStatusLinks ?: return
        // A Ready sent while the form was not displayed reached no listener.
        if (links.first.isVisible && GitHubService.getInstance().isSignedIn()) {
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
     * Builds the main settings panel with all configuration sections.
     * This panel contains general settings, accessibility options, plugin settings, authentication settings
     * and telemetry settings.
     */
    private fun settingsPanel(): com.intellij.openapi.ui.DialogPanel {
        val container = panelBuilder {
            // General settings
            generalSettingsPanel()

            // Accessibility settings - macOS only
            if (SystemInfo.isMac) {
                // Every section after the first gets a large top gap to separate it from the
                // previous one. The general section comes first and gets none.
                accessibilitySettingsPanel {
                    gaps { large { top() } }
                }
            }

            // Plugin settings
            pluginSettingsPanel {
                gaps { large { top() } }
            }

            // Authentication settings
            authenticationSettingsPanel {
                gaps { large { top() } }
            }

            // Telemetry settings
            telemetrySettingsPanel {
                gaps { large { top() } }
            }
        }

        // Wrap the sections so they stretch horizontally
        return panelBuilder {
            row {
                cell(container) { horizontalAlignFill() }
            }
        }
    }

    /**
     * Builds the general settings section containing sign-in/account settings links.
     * Shows appropriate links based on authentication status and project availability.
     */
    private fun Panel.generalSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}) = row {
        // Determine current authentication and project state
        val isSignedIn = GitHubService.getInstance().isSignedIn()
        // Both links depend on this. With no open project neither link is shown, and with one at
        // most one of them is visible.
        val hasOpenProject = CopilotSettingsHelper.isProjectOpen

        // Create sign-in link (only visible when not signed in and project is open)
        val signInLink = ActionLink(Text.General.SIGN_IN_LABEL) {
            GitHubService.getInstance().selectLoginMethod(ProjectUtils.getBestProject(), "Settings")
        }.apply {
            isVisible = hasOpenProject && !isSignedIn
        }

        // Create account settings link (only visible when signed in and project is open)
        val accountSettingsLink = ActionLink(Text.General.SETTINGS_LABEL) {
            BrowserUtil.browse(Text.General.SETTINGS_LINK)
        }.apply {
            isVisible = hasOpenProject && isSignedIn
        }

        // Subscribe to authentication status changes to update link visibility
        if (hasOpenProject) {
            subscribeToAuthStatusChange(signInLink, accountSettingsLink)
        }

        // Build the general settings panel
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
            // The caller's init runs after horizontalAlignFill, so gaps or alignment passed in by
            // the caller are applied last.
            init()
        }
    }

    /**
     * Builds the accessibility settings section.
     * Contains screen reader accessibility option.
     */
    private fun Panel.accessibilitySettingsPanel(init: Cell<out JComponent>.() -> Unit = {}) = row {
        val accessibilitySettings = panelBuilder {
            row {
                titledSeparator(Text.Accessibility.LABEL) { noGaps() }
            }
            row {
                checkBox(Text.Accessibility.ENABLE_SCREENREADER_LABEL, ::isScreenReaderEnabled) {
                    gaps { medium { top() } }
                }
            }
        }

        cell(accessibilitySettings) {
            horizontalAlignFill()
            init()
        }
    }

    /**
     * Builds the telemetry settings section.
     * Contains telemetry collection preference option with description.
     */
    private fun Panel.telemetrySettingsPanel(init: Cell<out JComponent>.() -> Unit = {}) = row {
        val telemetrySettings = panelBuilder {
            row {
                titledSeparator(Text.Telemetry.LABEL) { noGaps() }
            }
            row {
                checkBox(Text.Telemetry.ENABLE_TELEMETRY_LABEL, ::isTelemetryEnabled) {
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

    /**
     * Builds the plugin settings section.
     * Contains update channel selection and the update check preference.
     */
    private fun Panel.pluginSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}) = row {
        val pluginSettings = panelBuilder {
            row {
                titledSeparator(Text.Plugin.LABEL) { noGaps() }
            }
            row {
                updateChannelPanel {
                    gaps { small { top(offset = 2) } }
                }
            }
            row {
                checkBox(Text.Plugin.CHECK_FOR_UPDATES_LABEL, ::isCheckForPluginUpdatesEnabled) {
                    gaps { medium { top() } }
                }
            }
        }

        cell(pluginSettings) {
            noGaps()
            horizontalAlignFill()
            init()
        }
    }

    /**
     * Builds the update channel selection panel.
     */
    private fun Row.updateChannelPanel(init: Cell<out JComponent>.() -> Unit = {}) {
        val updateChannel = panelBuilder {
            row {
                label(Text.Plugin.UPDATE_CHANNEL_LABEL) { noGaps() }
                dropdown(UpdateChannel.entries) {
                    gaps { medium { left() } }
                    // The cast holds because the dropdown is filled only from
                    // UpdateChannel.entries. The binding loads channel into the combo box on reset
                    // and writes it back on apply.
                    bind(
                        { it.selectedItem as UpdateChannel },
                        { component, value -> component.selectedItem = value },
                        ::channel.toMutableProperty()
                    )
                    // Writes channel as soon as the selection changes, so the property matches the
                    // combo box even before the panel is applied.
                    applyToComponent { onChange { channel = it.selectedItem as UpdateChannel } }
                }
            }
        }
        cell(updateChannel) {
            noGaps()
            init()
        }
    }

    /**
     * Builds the authentication settings section.
     * Contains authentication provider input and device code flow preferences.
     */
    private fun Panel.authenticationSettingsPanel(init: Cell<out JComponent>.() -> Unit = {}) = row {
        val authenticationSettings = panelBuilder {
            row {
                titledSeparator("Authentication") { noGaps() }
            }
            row {
                checkBox(Text.Authentication.PREFER_DEVICE_CODE_FLOW_LABEL, ::isPreferDeviceCodeFlow) {
                    gaps { medium { top() } }
                }
            }
            row {
                description(Text.Authentication.PREFER_DEVICE_CODE_FLOW_DESCRIPTION) {
                    gaps { small { top() } }
                }
            }
            row {
                textField(Text.Authentication.AUTH_PROVIDER_LABEL, ::authenticationProvider) {
                    gaps { medium { top() } }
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

    /**
     * Subscribes to authentication status changes to dynamically update link visibility.
     * Once Copilot becomes ready, the sign-in link is hidden, the account settings link is shown
     * and the subscription is dropped.
     *
     * @param signInLink The link to show when user is not signed in
     * @param accountSettingsLink The link to show when user is signed in
     */
    private fun subscribeToAuthStatusChange(signInLink: ActionLink, accountSettingsLink: ActionLink) {
        authStatusLinks = signInLink to accountSettingsLink
        if (!isDisplayable || !signInLink.isVisible) return
        // Declared before it is assigned so the listener below can disconnect its own connection.
        // The listener reads it through a safe call, so an event seen before the assignment
        // finishes only skips the disconnect.
        var connection: MessageBusConnection? = null
        connection = ApplicationManager.getApplication().messageBus.connect().apply {
            subscribe(CopilotStatusListener.TOPIC, CopilotStatusListener { status, _ ->
                if (status == CopilotStatus.Ready) {
                    // One-shot: after the first Ready status, later status changes no longer touch
                    // the links.
                    connection?.disconnect()
                    // Swing components must be changed on the event dispatch thread. The message
                    // bus may call the listener on the publisher's thread.
                    SwingUtilities.invokeLater {
                        signInLink.isVisible = false
                        accountSettingsLink.isVisible = true
                        // Changing visibility alters the row's layout, so the parent is laid out
                        // and repainted again. The parent is null if the link has not been added
                        // to a container yet.
                        signInLink.parent?.revalidate()
                        signInLink.parent?.repaint()
                    }
                }
            })
        }
        authStatusConnection = connection
    }

    /**
     * Opens a settings page for the specified configurable type.
     *
     * @param T The configurable type to navigate to
     * @param configurableToOpen The class of the configurable to open
     */
    private fun <T : Configurable> openSettingsPage(configurableToOpen: Class<T>) {
        // The Settings instance comes from this component's data context. It must be shown inside
        // a Settings dialog, or the lookup yields null and !! throws. If the configurable is not
        // found, nothing is selected.
        val dataContext = DataManager.getInstance().getDataContext(this)
        val settings = Settings.KEY.getData(dataContext)!!
        val configurable = settings.find(configurableToOpen) ?: return
        settings.select(configurable)
    }

    /**
     * These labels are resolved from the bundle once, on first access to each object, and then
     * reused.
     */
    object Text {
        object General {
            val LABEL = CopilotBundleEx.ApplicationConfigurable.generalGroup
            val SIGN_IN_LABEL = CopilotBundleEx.ApplicationConfigurable.signInLink
            val SETTINGS_LABEL = CopilotBundleEx.ApplicationConfigurable.settingsLink
            const val SETTINGS_LINK = "https://github.com/settings/copilot"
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
            val PREFER_DEVICE_CODE_FLOW_LABEL = CopilotBundleEx.ApplicationConfigurable.preferDeviceCodeFlowLabel
            val PREFER_DEVICE_CODE_FLOW_DESCRIPTION = CopilotBundleEx.ApplicationConfigurable.preferDeviceCodeFlowDescription
        }
    }
}
