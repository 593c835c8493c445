/*
 * Renders the onboarding welcome page's title and body as HTML and keeps them in step with the
 * Copilot sign-in status. It takes an initial status from the status service, then subscribes on
 * the application message bus and rebuilds the whole page on each new status. When the user is not
 * signed in, it adds a sign-in link, and a click on that link starts interactive GitHub login for
 * the project.
 */
package com.github.cyvotia.onboarding.pages

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusListener
import com.github.cyvotia.status.CopilotStatusService
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.ApplicationManager
import javax.swing.event.HyperlinkEvent
import kotlinx.html.a
import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.stream.createHTML

class WelcomePage(
    next: PageProgress? = null,
    previous: PageProgress? = null,
    parentDisposable: Disposable,
) : Page(next, previous), CopilotStatusListener {
    companion object {
        /**
         * Used both as the link's href and as the value matched against the event description, so
         * the two must stay identical for the sign-in click to be recognized.
         */
        const val LOGIN = "login"
    }

    /**
     * Taken from the first element of the service's current status pair, so the page is right
     * before any status event arrives.
     */
    private var currentStatus: CopilotStatus? =
        CopilotStatusService.getCurrentStatus().first

    private val ideName =
        ApplicationInfo.getInstance().versionName

    init {
        // The connection ends when parentDisposable is disposed, after which status changes no
        // longer reach this page.
        ApplicationManager.getApplication().messageBus.connect(parentDisposable).subscribe(CopilotStatusListener.TOPIC, this)
        updateContent()
        content.addHyperlinkListener { event ->
            if (event.eventType == HyperlinkEvent.EventType.ACTIVATED && event.description == LOGIN) {
                GitHubService.getInstance().loginInteractive(project)
            }
        }
    }

    private fun updateContent() {
        // A blank IDE name drops the phrase, otherwise e.g. "IntelliJ IDEA" gives "Welcome to
        // GitHub Copilot for IntelliJ IDEA".
        title.text = createHTML(prettyPrint = false).h1 {
            +"Welcome to GitHub Copilot ${if (ideName.isNotBlank()) "for $ideName" else ""}"
        }
        content.text = createHTML(prettyPrint = false).div {
            +("GitHub Copilot is your AI pair programmer${if (ideName.isNotBlank()) ", now in $ideName" else ""}" +
                ". Get autocomplete-style suggestions as you code, fix code, generate tests, and much more!")
            // Any other status, including null, shows only the introduction without the sign-in
            // text or link.
            if (currentStatus == CopilotStatus.NotSignedIn) {
                br
                br
                +("GitHub Copilot${if (ideName.isNotBlank()) " for $ideName" else ""}" +
                    " requires a GitHub account. Sign in to your GitHub account to get started.")
                br
                br
                a(href = LOGIN) {
                    +"Sign in to GitHub"
                }
            }
        }
    }

    /**
     * Stores the new status and rebuilds both title and body from scratch.
     */
    override fun onCopilotStatus(
        status: CopilotStatus,
        customMessage: String?,
    ) {
        currentStatus = status
        updateContent()
    }
}
