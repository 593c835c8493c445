/*
 * Builds the first onboarding page, with a title and intro text naming the running IDE. While the
 * status is NotSignedIn it also shows a sign-in paragraph and a link that starts an interactive
 * GitHub login. The status is read once at construction and then kept current through message-bus
 * events. Each event stores the new status and rebuilds the title, the content and the
 * call-to-action section.
 */
package com.github.cyvotia.onboarding.pages

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.onboarding.KeyboardAccessibleLink
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusListener
import com.github.cyvotia.status.CopilotStatusService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.stream.createHTML

class WelcomePage(
    next: PageProgress? = null, previous: PageProgress? = null, parentDisposable: Disposable
) : Page(next, previous), CopilotStatusListener {

    /**
     * This is seeded from the first element of the service's current status, so the page renders
     * correctly before any status event arrives.
     */
    private var currentStatus: CopilotStatus? = CopilotStatusService.getCurrentStatus().first
    private val ideName: String

    companion object {
        const val LOGIN = "login"
    }

    init {
        // The connection isn't kept; disposing parentDisposable ends it, and with it the status
        // updates.
        val connection = ApplicationManager.getApplication().messageBus.connect(parentDisposable)
        connection.subscribe(CopilotStatusListener.TOPIC, this)
        val applicationInfo = ApplicationInfo.getInstance()
        // versionName may be blank, and each text below then leaves out the IDE phrase; for
        // example, the title becomes "Welcome to GitHub Copilot " with a trailing space.
        ideName = applicationInfo.versionName
        // This must run after ideName is assigned, because updateContent reads it.
        updateContent()
    }

    private fun updateContent() {
        title.text = createHTML(false).h1 {
            +"Welcome to GitHub Copilot ${if (ideName.isNotBlank()) "for $ideName" else ""}"
        }

        content.text = createHTML(false).div {
            +"GitHub Copilot is your AI pair programmer${if (ideName.isNotBlank()) ", now in $ideName" else ""}. " +
                    "Get autocomplete-style suggestions as you code, fix code, generate tests, and much more!"
            if (currentStatus === CopilotStatus.NotSignedIn) {
                br
                br
                +"GitHub Copilot${if (ideName.isNotBlank()) " for $ideName" else ""} requires a GitHub account. Sign in to your GitHub account to get started."
                br
                br
            }
        }

        // Clearing first keeps repeated status events from stacking duplicate links, and any
        // status other than NotSignedIn leaves the section empty.
        callToActionSection.removeAll()
        if (currentStatus === CopilotStatus.NotSignedIn) {
            callToActionSection.add(KeyboardAccessibleLink("<html><a href=login>Sign in to GitHub</a></html>") {
                GitHubService.getInstance().loginInteractive(project)
            })
        }
    }

    override fun onCopilotStatus(status: CopilotStatus, customMessage: String?) {
        currentStatus = status
        updateContent()
    }
}
