/*
 * Builds an onboarding page whose title and body are kotlinx.html strings set on the inherited
 * title and content components. The body holds two links whose hrefs are the constants in the
 * companion object. The hyperlink listener compares the clicked link's description with those same
 * constants and opens the IDE settings dialog for the current project at the matching page.
 */
package com.github.cyvotia.onboarding.pages

import com.github.cyvotia.platform.utils.getProject
import com.intellij.openapi.options.ShowSettingsUtil
import javax.swing.event.HyperlinkEvent
import kotlinx.html.a
import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.stream.createHTML

class ConfigurePage(next: PageProgress? = null, previous: PageProgress? = null) : Page(next, previous) {
    init {
        title.text = createHTML(prettyPrint = false).h1 {
            +"Configure GitHub Copilot"
        }

        content.text = createHTML(prettyPrint = false).div {
            +"Personalize your GitHub Copilot experience by editing the settings and customising your keyboard shortcuts."
            br
            br
            a(href = COPILOT_SETTINGS) { +"View Copilot Settings" }
            br
            a(href = SHORTCUTS) { +"Change your keyboard shortcuts" }
        }

        // Only ACTIVATED (click) events are handled. A description that matches neither constant
        // is silently ignored.
        content.addHyperlinkListener { event ->
            if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                if (event.description == SHORTCUTS) {
                    // The second argument of showSettingsDialog names the settings page to open,
                    // here the keymap page.
                    ShowSettingsUtil.getInstance().showSettingsDialog(getProject(), "Keymap")
                } else if (event.description == COPILOT_SETTINGS) {
                    ShowSettingsUtil.getInstance().showSettingsDialog(getProject(), "GitHub Copilot");
                }
            }
        }
    }

    /**
     * These values are opaque link tokens rather than URLs. Because both the href and the
     * listener's comparison read them, editing one value changes both sides together.
     */
    companion object {
        const val COPILOT_SETTINGS = "settings"
        const val SHORTCUTS = "shortcuts"

    }
}
