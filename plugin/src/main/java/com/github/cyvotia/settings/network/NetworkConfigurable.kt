/*
 * Holds an editable copy of the network settings (Kerberos principal, fetch strategy, custom HTTP
 * proxy host, port and credentials) in public fields, loads them from CopilotApplicationSettings
 * in reset and builds a Swing panel bound to those fields. Bindings and onChange listeners write
 * the fields as the user edits, so isModified can compare them field by field with the stored
 * state. apply checks that an enabled proxy has a host, writes every field back, and only when
 * something changed notifies the language server, refreshes sign-in status and updates telemetry.
 * disposeUIResources drops the cached panel so the next createComponent builds a fresh one.
 */
package com.github.cyvotia.settings.network

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lang.agent.commands.FetchStrategy
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.mstelemetry.MsTelemetryService
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotApplicationState
import com.github.cyvotia.settings.CopilotSettingsHelper
import com.github.cyvotia.settings.SettingsNavigationUtil
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusService
import com.github.cyvotia.ui.component.onChange
import com.github.cyvotia.ui.component.panelBuilder
import com.github.cyvotia.ui.dsl.cell
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.dropdown
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.integerField
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.link
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.passwordField
import com.github.cyvotia.ui.dsl.revalidateOnTextChange
import com.github.cyvotia.ui.dsl.textField
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.toMutableProperty
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.net.HttpProxyConfigurable

import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JTextField

/**
 * Network-related settings configurable.
 * Consolidates proxy settings, Kerberos authentication
 * and fetch strategy under the Copilot settings.
 */
class NetworkConfigurable : Configurable
{
    // Label strings, read from the bundle once when the object is first used.
    object Text
    {
        val IDE_PROXY_LABEL = CopilotBundleEx.ApplicationConfigurable.ideProxyLink
        val KERBEROS_LABEL = CopilotBundleEx.ApplicationConfigurable.kerberosLabel
        val FETCH_STRATEGY_LABEL = CopilotBundleEx.ApplicationConfigurable.fetchStrategyLabel
        val CUSTOM_HTTP_PROXY_LABEL = CopilotBundleEx.ApplicationConfigurable.customHttpProxyLabel
        val PROXY_HOST_LABEL = CopilotBundleEx.ApplicationConfigurable.proxyHostLabel
        val PROXY_PORT_LABEL = CopilotBundleEx.ApplicationConfigurable.proxyPortLabel
        val PROXY_AUTH_LABEL = CopilotBundleEx.ApplicationConfigurable.proxyAuthLabel
        val PROXY_LOGIN_LABEL = CopilotBundleEx.ApplicationConfigurable.proxyLoginLabel
        val PROXY_PASSWORD_LABEL = CopilotBundleEx.ApplicationConfigurable.proxyPasswordLabel
        // Used both by the inline host validator and by the exception in apply, so both paths show
        // the same message.
        val PROXY_HOST_EMPTY = CopilotBundleEx.ApplicationConfigurable.proxyHostEmpty
    }

    // Pending values shown in the UI; init calls reset, so these literal defaults are replaced
    // with stored settings before any panel exists.
    var kerberosServicePrincipal: String = ""
    var fetchStrategy: FetchStrategy = FetchStrategy.Auto
    var customHttpProxyEnabled: Boolean = false
    var customHttpProxyHost: String = ""
    // Stored as an Int; the panel's integerField limits user input to 0..65535.
    var customHttpProxyPort: Int = 0
    var customHttpProxyAuthEnabled: Boolean = false
    var customHttpProxyLogin: String = ""
    var customHttpProxyPassword: String = ""
    // Cached panel: null until createComponent runs and again after disposeUIResources.
    private var component: JComponent? = null
    // Parent disposable for the host field's ComponentValidator; it is replaced after every
    // dispose so a rebuilt panel gets a live parent.
    private var uiDisposable: Disposable = Disposer.newDisposable()

    init
    {
        // Runs before any panel exists, so component is still null when reset passes it to
        // resetDialogPanels.
        reset()
    }

    override fun getDisplayName(): String = CopilotBundleEx.NetworkConfigurable.displayName

    override fun disposeUIResources()
    {
        // Disposing releases the validator installed on the old host field; a new disposable is
        // created at once so the next createComponent has one to attach to.
        Disposer.dispose(uiDisposable)
        uiDisposable = Disposer.newDisposable()
        component = null
    }

    override fun createComponent(): JComponent
    {
        // Builds the panel only once per UI lifetime, so repeated calls return the same instance
        // until disposeUIResources clears it.
        if (component == null)
        {
            component = createMainComponent()
        }
        return component!!
    }

    private fun createMainComponent(): JComponent = panelBuilder {
        row {
            // Opens the IDE's own proxy settings page through SettingsNavigationUtil, passing this
            // panel as context.
            link(Text.IDE_PROXY_LABEL, { openSettingsPage(HttpProxyConfigurable::class.java) }) { gaps { small { top() } } }
        }
        row {
            customHttpProxyPanel(this) { gaps { small { top() } } }
        }
        row {
            label(Text.FETCH_STRATEGY_LABEL) { noGaps() }
            // Offers every FetchStrategy entry in declaration order.
            dropdown(FetchStrategy.entries) {
                gaps {
                    medium { top() }
                    medium { left() }
                }
                // Binds the combo box to the fetchStrategy property, so the panel's own reset and
                // apply move values between the selection and the field.
                bind(
                    { it.selectedItem as FetchStrategy },
                    { component, value -> component.selectedItem = value },
                    ::fetchStrategy.toMutableProperty()
                )
                applyToComponent {
                    // Also writes the field on every selection change, so isModified sees the edit
                    // before the panel applies its bindings.
                    onChange { fetchStrategy = it.selectedItem as FetchStrategy }
                }
            }
        }
        row {
            textField(Text.KERBEROS_LABEL, ::kerberosServicePrincipal) { gaps { small { top() } } }
        }
    }

    // Builds the nested proxy panel and places it in the given row as a single cell; init
    // configures that cell, for example its gaps.
    private fun customHttpProxyPanel(row: Row, init: Cell<out JComponent>.() -> Unit = {})
    {
        val customProxyPanel = panelBuilder {
            // Filled by applyToComponent as each field is built; the checkbox listeners read them,
            // so those listeners depend on all fields having been built first.
            lateinit var hostField: JTextField
            lateinit var portField: JTextField
            lateinit var authCheckBox: JCheckBox
            lateinit var loginField: JTextField
            lateinit var passwordField: JTextField
            // Nullable because it is set only inside the host field block, which is built after
            // this checkbox.
            var hostValidator: ComponentValidator? = null
            row {
                checkBox(Text.CUSTOM_HTTP_PROXY_LABEL, ::customHttpProxyEnabled) {
                    gaps { small { top() } }
                    applyToComponent {
                        isSelected = customHttpProxyEnabled
                        onChange {
                            customHttpProxyEnabled = it.isSelected
                            // Host, port and the auth checkbox follow the proxy checkbox, while
                            // login and password also need auth; for example, proxy on with auth
                            // off leaves login disabled.
                            hostField.isEnabled = customHttpProxyEnabled
                            portField.isEnabled = customHttpProxyEnabled
                            authCheckBox.isEnabled = customHttpProxyEnabled
                            loginField.isEnabled = customHttpProxyEnabled && customHttpProxyAuthEnabled
                            passwordField.isEnabled = customHttpProxyEnabled && customHttpProxyAuthEnabled
                            // The host rule depends on customHttpProxyEnabled, so turning the
                            // proxy off clears a pending empty-host error without the user typing
                            // anything.
                            hostValidator?.revalidate()
                        }
                    }
                }
            }
            indent {
                panel {
                    row(Text.PROXY_HOST_LABEL) {
                        textField(::customHttpProxyHost) {
                            gaps { small { top() } }
                            horizontalAlignFill()
                            applyToComponent {
                                hostField = this
                                isEnabled = customHttpProxyEnabled
                                // Tied to uiDisposable, so disposeUIResources removes this
                                // validator together with the old panel.
                                val validator = ComponentValidator(uiDisposable)
                                validator.withValidator { when
                                {
                                    // Checks the field's live text rather than
                                    // customHttpProxyHost; "  " gives an error with the proxy on
                                    // and none with it off.
                                    customHttpProxyEnabled && text.isNullOrBlank()-> ValidationInfo(Text.PROXY_HOST_EMPTY, this)
                                    else -> null
                                } }.installOn(this)
                                hostValidator = validator
                                // Re-runs the check on every text edit, not only on focus loss.
                                revalidateOnTextChange(validator)
                            }
                        }
                    }
                    row(Text.PROXY_PORT_LABEL) {
                        // Rejects ports outside 0..65535; 0 is accepted here, and apply does not
                        // check the port.
                        integerField(0, 65535, ::customHttpProxyPort) {
                            gaps { small { top() } }
                            horizontalAlignFill()
                            applyToComponent {
                                portField = this
                                isEnabled = customHttpProxyEnabled
                            }
                        }
                    }
                }
                panel {
                    row(""){
                        checkBox(Text.PROXY_AUTH_LABEL, ::customHttpProxyAuthEnabled) {
                            gaps { small { top() } }
                            applyToComponent {
                                authCheckBox = this
                                // Initial states are set from the fields here because the enabling
                                // listeners fire only on later changes.
                                isSelected = customHttpProxyAuthEnabled
                                isEnabled = customHttpProxyEnabled
                                onChange {
                                    customHttpProxyAuthEnabled = it.isSelected
                                    // Same rule as the proxy checkbox: credentials are editable
                                    // only when both checkboxes are selected.
                                    loginField.isEnabled = customHttpProxyEnabled && customHttpProxyAuthEnabled
                                    passwordField.isEnabled = customHttpProxyEnabled && customHttpProxyAuthEnabled
                                }
                            }
                        }
                    }
                    indent {
                        panel {
                            row(Text.PROXY_LOGIN_LABEL) {
                                textField(::customHttpProxyLogin) {
                                    gaps { small { top() } }
                                    horizontalAlignFill()
                                    applyToComponent {
                                        loginField = this
                                        isEnabled = customHttpProxyEnabled && customHttpProxyAuthEnabled
                                    }
                                }
                            }
                            row(Text.PROXY_PASSWORD_LABEL) {
                                passwordField(::customHttpProxyPassword) {
                                    gaps { small { top() } }
                                    horizontalAlignFill()
                                    applyToComponent {
                                        passwordField = this
                                        isEnabled = customHttpProxyEnabled && customHttpProxyAuthEnabled
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Wraps the whole nested panel in one cell of the caller's row so it lays out as a single
        // component.
        row.cell(customProxyPanel) { init() }
    }

    // Reads the stored state each time and returns on the first of the eight fields that differs.
    override fun isModified(): Boolean
    {
        val settings = CopilotApplicationSettings.settings()
        if (kerberosServicePrincipal != settings.kerberosServicePrincipal) return true
        if (fetchStrategy != settings.fetchStrategy) return true
        if (customHttpProxyEnabled != settings.customHttpProxyEnabled) return true
        if (customHttpProxyHost != settings.customHttpProxyHost) return true
        if (customHttpProxyPort != settings.customHttpProxyPort) return true
        if (customHttpProxyAuthEnabled != settings.customHttpProxyAuthEnabled) return true
        if (customHttpProxyLogin != settings.customHttpProxyLogin) return true
        if (customHttpProxyPassword != settings.customHttpProxyPassword) return true
        return false
    }

    override fun apply()
    {
        // Checked before any field is written, so a rejected apply leaves the stored settings
        // unchanged.
        if (customHttpProxyEnabled && customHttpProxyHost.isBlank())
        {
            throw ConfigurationException(Text.PROXY_HOST_EMPTY)
        }
        val settings = CopilotApplicationSettings.settings()
        // Both checks must run before the writes below; afterwards the fields equal the stored
        // values and both would be false.
        val requiresNotification = requiresSettingsNotification(settings)
        val proxyChanged = proxySettingChanged(settings)
        settings.kerberosServicePrincipal = kerberosServicePrincipal
        settings.fetchStrategy = fetchStrategy
        settings.customHttpProxyEnabled = customHttpProxyEnabled
        settings.customHttpProxyHost = customHttpProxyHost
        settings.customHttpProxyPort = customHttpProxyPort
        settings.customHttpProxyAuthEnabled = customHttpProxyAuthEnabled
        settings.customHttpProxyLogin = customHttpProxyLogin
        settings.customHttpProxyPassword = customHttpProxyPassword
        // Changing only the proxy port sets both flags; changing only the Kerberos principal
        // notifies the agent but skips the telemetry update.
        if (requiresNotification)
        {
            notifyAgentAboutSettingsChange(settings)
        }
        if (proxyChanged)
        {
            MsTelemetryService.getInstance().updateProxySetting()
        }
    }

    override fun reset()
    {
        val settings = CopilotApplicationSettings.settings()
        // The !! throws if the stored principal or strategy is null, since these fields are
        // non-nullable.
        kerberosServicePrincipal = settings.kerberosServicePrincipal!!
        fetchStrategy = settings.fetchStrategy!!
        customHttpProxyEnabled = settings.customHttpProxyEnabled
        customHttpProxyHost = settings.customHttpProxyHost
        customHttpProxyPort = settings.customHttpProxyPort
        customHttpProxyAuthEnabled = settings.customHttpProxyAuthEnabled
        customHttpProxyLogin = settings.customHttpProxyLogin
        customHttpProxyPassword = settings.customHttpProxyPassword
        // Also pushes the reloaded values into the panel's bound components through the helper.
        CopilotSettingsHelper.resetDialogPanels(component)
    }

    private fun requiresSettingsNotification(settings: CopilotApplicationState): Boolean
    {
        // Any proxy change also counts, so the agent always receives new proxy values.
        return (kerberosServicePrincipal != settings.kerberosServicePrincipal) ||
               (fetchStrategy != settings.fetchStrategy) ||
               proxySettingChanged(settings)
    }

    // Covers all six proxy fields, including the login and password, which count even while auth
    // is off.
    private fun proxySettingChanged(settings: CopilotApplicationState): Boolean
    {
        return (customHttpProxyEnabled != settings.customHttpProxyEnabled) ||
               (customHttpProxyHost != settings.customHttpProxyHost) ||
               (customHttpProxyPort != settings.customHttpProxyPort) ||
               (customHttpProxyAuthEnabled != settings.customHttpProxyAuthEnabled) ||
               (customHttpProxyLogin != settings.customHttpProxyLogin) ||
               (customHttpProxyPassword != settings.customHttpProxyPassword)
    }

    private fun notifyAgentAboutSettingsChange(settings: CopilotApplicationState)
    {
        // Built from settings after apply has written the new values, so the agent gets the
        // applied state.
        val agentSettings = EditorSettings.basedOn(settings)
        LSPManager.getInstance().notifyConfigurationChanged(agentSettings)
        refreshCopilotStatus()
    }

    private fun refreshCopilotStatus()
    {
        val service = GitHubService.getInstance()
        // Captured before the refresh starts, so the callback can tell whether the sign-in state
        // flipped.
        val wasSignedIn = service.isSignedIn
        // The callback ignores both result and error, so it runs the comparison even when the
        // refresh fails; it runs on the application's pooled executor.
        service.refreshStatus().whenCompleteAsync({ _, _ ->
            if (wasSignedIn != service.isSignedIn)
            {
                // Sends a status only on a change: signed in before and not now gives NotSignedIn,
                // and the reverse gives Ready.
                CopilotStatusService.notifyApplication(
                    when (wasSignedIn)
                    {
                        true -> CopilotStatus.NotSignedIn
                        false -> CopilotStatus.Ready
                    }
                )
            }
        }, AppExecutorUtil.getAppExecutorService())
    }

    private fun <T : Configurable> openSettingsPage(configurableToOpen: Class<T>)
    {
        // Navigation uses the cached panel as the context component for finding the settings
        // dialog.
        SettingsNavigationUtil.openSettingsPage(component, configurableToOpen)
    }
}
