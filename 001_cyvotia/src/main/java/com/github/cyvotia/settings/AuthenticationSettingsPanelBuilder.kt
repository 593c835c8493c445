/*
 * Builds the authentication section of the settings panel as three rows: an account row, a
 * preferred-account row with a dropdown and a link to the GitHub account settings page, and a text
 * field bound to the authentication provider. The dropdown selector, the link and the text field
 * all read or write the same form.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.github.IdeaGitHubAccounts
import com.github.cyvotia.ui.dsl.dropdown
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.label
import com.github.cyvotia.ui.dsl.link
import com.github.cyvotia.ui.dsl.textField
import com.intellij.ui.dsl.builder.Panel
import org.jetbrains.plugins.github.ui.GithubSettingsConfigurable

internal class AuthenticationSettingsPanelBuilder(private val form: SettingsForm) : (Panel) -> Unit {
    override fun invoke(panel: Panel) {
        panel.row(init = AuthenticationSettingsAccountRow)
        panel.row {
            label(SettingsForm.Text.Authentication.PREFERRED_ACCOUNT, AuthenticationPreferredAccountLabel)
            // A new accounts object supplies the dropdown's choices each time these rows are
            // built.
            val possibleAccounts = IdeaGitHubAccounts().possibleAccounts
            dropdown(possibleAccounts, AuthenticationAccountSelector(form))
            link(
                SettingsForm.Text.Authentication.MANAGE_ACCOUNTS_LINK,
                { form.openSettingsPage(GithubSettingsConfigurable::class.java) },
                { gaps { medium { left() } } },
            )
        }
        panel.row {
            textField(
                SettingsForm.Text.Authentication.AUTH_PROVIDER_LABEL,
                form::authenticationProvider,
                { gaps { small { top() } } },
            )
        }
    }
}
