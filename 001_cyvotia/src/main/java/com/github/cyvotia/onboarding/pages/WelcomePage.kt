/*
 * Shows the first onboarding page, whose title and text name the IDE when its version name is not
 * blank. While Copilot reports the user as not signed in, it also adds a sign-in sentence and a
 * sign-in link. It stores the latest CopilotStatus and rebuilds its HTML and call-to-action panel
 * whenever a status event arrives on the application message bus.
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

/**
 * Welcome page for the onboarding flow.
 * It displays the title and content for the onboarding flow.
 * The IDE name is included in the text when it is available, and a sign-in prompt is shown when the user is not signed in.
 *
 * @param next The next page in the onboarding flow.
 * @param previous The previous page in the onboarding flow.
 * @param parentDisposable Ends the status subscription when disposed.
 */
class WelcomePage(
    next: PageProgress? = null,
    previous: PageProgress? = null,
    parentDisposable: Disposable,
) : Page(next, previous),
    CopilotStatusListener {
    private var currentStatus: CopilotStatus? = CopilotStatusService.getCurrentStatus().first
    /**
     * Read once at construction; a blank name drops every IDE mention below.
     */
    private val ideName: String = ApplicationInfo.getInstance().versionName

    init {
        ApplicationManager.getApplication().messageBus.connect(parentDisposable).subscribe(CopilotStatusListener.TOPIC, this)
        updateContent()
    }

    private fun updateContent() {
        // For an ideName of "X" the heading reads "Welcome to GitHub Copilot for X"; for a blank
        // one it is "Welcome to GitHub Copilot " with a trailing space.
        title.text =
            createHTML()
                .h1 {
                    +("Welcome to GitHub Copilot " + if (ideName.isNotBlank()) "for $ideName" else "")
                }

        content.text =
            createHTML()
                .div {
                    +("GitHub Copilot is your AI pair programmer" +
                        (if (ideName.isNotBlank()) ", now in $ideName" else "") +
                        ". Get autocomplete-style suggestions as you code, fix code, generate tests, and much more!")

                    // Only the NotSignedIn status adds the account sentence, framed by two line
                    // breaks on each side; any other status, including null, leaves just the intro
                    // text.
                    if (currentStatus == CopilotStatus.NotSignedIn) {
                        br
                        br
                        +(
                            "GitHub Copilot" + (if (ideName.isNotBlank()) " for $ideName" else "") +
                                " requires a GitHub account. " +
                                "Sign in to your GitHub account to get started."
                            )
                        br
                        br
                    }
                }

        callToActionSection.removeAll()

        // Kept in step with the check above, so the sign-in link appears exactly when the account
        // sentence does.
        if (currentStatus == CopilotStatus.NotSignedIn) {
            callToActionSection.add(
                KeyboardAccessibleLink("<html><a href=$LOGIN>Sign in to GitHub</a></html>") {
                    GitHubService.getInstance().loginInteractive(project)
                },
            )
        }
    }

    /**
     * customMessage is ignored; only the status decides what the page shows.
     */
    override fun onCopilotStatus(status: CopilotStatus, customMessage: String?) {
        currentStatus = status
        updateContent()
    }

    companion object {
        const val LOGIN = "login"
    }
}
