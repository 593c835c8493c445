/*
 * Builds an onboarding page that points the user to Copilot settings and keyboard shortcuts,
 * passing its neighbour pages to Page. The init block fills the inherited title and content
 * holders with compact HTML from kotlinx.html. It then adds two links to callToActionSection, in
 * display order, and each opens the IDE settings dialog at a different page.
 */
package com.github.cyvotia.onboarding.pages

import com.github.cyvotia.onboarding.KeyboardAccessibleLink
import com.github.cyvotia.platform.utils.getProject
import com.intellij.openapi.options.ShowSettingsUtil
import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.stream.createHTML

class ConfigurePage(
    next: PageProgress? = null,
    previous: PageProgress? = null
) : Page(next, previous) {
    init {
        title.text = createHTML(false).h1 { +"Configure GitHub Copilot" }

        content.text = createHTML(false).div {
            +"Personalize your GitHub Copilot experience by editing the settings and customising your keyboard shortcuts."
            br; br
        }

        callToActionSection.add(
            KeyboardAccessibleLink(
                "<html><a href=$COPILOT_SETTINGS>View Copilot Settings</a></html><br><br>"
            ) {
                // The string picks the settings page to show; the dialog opens for the project
                // returned by getProject().
                ShowSettingsUtil.getInstance().showSettingsDialog(getProject(), "GitHub Copilot")
            }
        )

        callToActionSection.add(
            KeyboardAccessibleLink(
                "<html><a href=$SHORTCUTS>Change your keyboard shortcuts</a></html>"
            ) {
                // Opens the same settings dialog, this time at the Keymap page where shortcuts are
                // edited.
                ShowSettingsUtil.getInstance().showSettingsDialog(getProject(), "Keymap")
            }
        )
    }

    /**
     * These strings become the href values in the link HTML above, one for each link.
     */
    companion object {
        const val COPILOT_SETTINGS = "settings"
        const val SHORTCUTS = "shortcuts"
    }
}
