/*
 * Settings page on the platform Configurable lifecycle. createComponent builds the form on first
 * use through reset, isModified compares each form field with the stored application settings, and
 * apply writes them back and notifies the language server. disposeUIResources drops the form. The
 * container lives as long as the configurable and only its child form is swapped, so reset can
 * rebuild the form while the dialog keeps the same component.
 */
package com.github.cyvotia.settings.general

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.CopilotPlugin
import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.SettingsForm
import com.github.cyvotia.settings.UpdateChannel
import com.intellij.openapi.options.Configurable
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JComponent

/**
 * The General settings page: shows a [SettingsForm] seeded from [CopilotApplicationSettings] and writes the
 * form's values back on apply.
 */
class GeneralConfigurable : Configurable {
    private val container = BorderLayoutPanel()
    /**
     * This is null before the first createComponent or reset and after disposeUIResources. While
     * it is null, isModified returns false and apply does nothing.
     */
    private var form: SettingsForm? = null

    override fun getDisplayName(): String = CopilotBundleEx.GeneralConfigurable.displayName

    override fun createComponent(): JComponent {
        if (form == null) reset()
        return container
    }

    override fun isModified(): Boolean {
        val form = form ?: return false
        val settings = CopilotApplicationSettings.settings()
        // Unset provider and account strings are compared as empty, the same way reset fills the
        // form, so an unset value does not read as a change.
        return form.isScreenReaderEnabled != settings.isScreenReaderEnabled() ||
            form.channel != storedChannel() ||
            form.isCheckForPluginUpdatesEnabled != settings.checkForUpdate ||
            form.authenticationProvider != settings.authenticationProvider.orEmpty() ||
            form.preferredAccount != settings.preferredAccount.orEmpty() ||
            form.isPreferDeviceCodeFlow != settings.preferDeviceCodeFlow ||
            form.isTelemetryEnabled != settings.enableTelemetry
    }

    override fun apply() {
        val form = form ?: return
        val settings = CopilotApplicationSettings.settings()
        settings.setScreenReaderEnabled(form.isScreenReaderEnabled)
        settings.updateChannel = form.channel
        settings.checkForUpdate = form.isCheckForPluginUpdatesEnabled
        settings.authenticationProvider = form.authenticationProvider
        settings.preferredAccount = form.preferredAccount
        settings.preferDeviceCodeFlow = form.isPreferDeviceCodeFlow
        settings.enableTelemetry = form.isTelemetryEnabled
        // This is sent after every field is written, so the editor settings built from the state
        // carry the new values.
        LSPManager.getInstance().notifyConfigurationChanged(EditorSettings.basedOn(settings))
    }

    /** Builds the form again from the stored settings, as it shows them only when it is built. */
    override fun reset() {
        val settings = CopilotApplicationSettings.settings()
        val newForm = SettingsForm(
            isScreenReaderEnabled = settings.isScreenReaderEnabled(),
            channel = storedChannel(),
            isCheckForPluginUpdatesEnabled = settings.checkForUpdate,
            authenticationProvider = settings.authenticationProvider.orEmpty(),
            preferredAccount = settings.preferredAccount.orEmpty(),
            isPreferDeviceCodeFlow = settings.preferDeviceCodeFlow,
            isTelemetryEnabled = settings.enableTelemetry,
        )
        form = newForm
        // The old form is removed before the new one is added, so the center holds a single form,
        // and revalidate lays out the swapped child.
        container.removeAll()
        container.addToCenter(newForm)
        container.revalidate()
    }

    /** The saved channel, else the channel of the running build. */
    private fun storedChannel(): UpdateChannel = CopilotApplicationSettings.settings().updateChannel
        ?: if (CopilotPlugin.isNightlyVersion()) UpdateChannel.Nightly else UpdateChannel.Stable

    override fun disposeUIResources() {
        form = null
        container.removeAll()
    }
}
