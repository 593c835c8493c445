/*
 * Configures the account dropdown with a medium left gap, an initial selection matching the form's
 * preferred account, and a listener that writes each new choice back to the form as an id.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.GitHubAccountCredentials
import com.github.cyvotia.github.IdeaGitHubAccounts
import com.github.cyvotia.ui.component.onChange
import com.github.cyvotia.ui.dsl.gaps
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.dsl.builder.Cell

internal class AuthenticationAccountDropdown(private val form : SettingsForm) : (Cell<ComboBox<GitHubAccountCredentials>>) -> Unit {

    override fun invoke(cell : Cell<ComboBox<GitHubAccountCredentials>>) : Unit = with(cell) {

        cell.gaps { medium { left() } }

        applyToComponent {
            val possibleAccounts = IdeaGitHubAccounts().getPossibleAccounts()

            // If no listed account has the preferred id, nothing is selected.
            selectedItem = possibleAccounts.firstOrNull { it.id == form.preferredAccount }

            onChange {
                form.preferredAccount = (it.selectedItem as GitHubAccountCredentials).id
            }
        }
    }
}
