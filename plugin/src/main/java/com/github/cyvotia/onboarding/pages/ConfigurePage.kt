/*
 * Builds a fixed onboarding page with two links into the IDE Settings dialog: one to the plugin's
 * own settings and one to the keymap. The content is set once in init. Each click opens Settings
 * for the project with the named page already selected.
 */
package com.github.cyvotia.onboarding.pages

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.onboarding.KeyboardAccessibleLink
import com.github.cyvotia.platform.utils.project
import com.intellij.openapi.options.ShowSettingsUtil
import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.stream.createHTML

class ConfigurePage(next: PageProgress? = null, previous: PageProgress? = null) :
    Page(next, previous) {
    companion object {
        const val COPILOT_SETTINGS = "settings"
        const val SHORTCUTS = "shortcuts"
    }

    init {
        title.text = createHTML(false).h1 { +"Configure GitHub Copilot" }
        content.text = createHTML(false).div {
            +"Personalize your GitHub Copilot experience by editing the settings and customising your keyboard shortcuts."
            br
            br
        }
        callToActionSection.add(KeyboardAccessibleLink(
            "<html><a href=$COPILOT_SETTINGS>View Copilot Settings</a></html><br><br>",
            {
                // Opens Settings with the plugin's root page selected, named as that page names itself.
                ShowSettingsUtil.getInstance().showSettingsDialog(project, CopilotBundle.get("applicationConfigurable.displayName"))
            }))
        callToActionSection.add(KeyboardAccessibleLink(
            "<html><a href=$SHORTCUTS>Change your keyboard shortcuts</a></html>",
            {
                // The second argument names the page to select, here the IDE's Keymap page, so the
                // user lands directly on shortcut editing.
                ShowSettingsUtil.getInstance().showSettingsDialog(project, "Keymap")
            }))
    }
}
