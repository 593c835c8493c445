/*
 * Renders the last onboarding page as HTML built with kotlinx.html and renders it again whenever a
 * status event arrives on the application message bus, so the sign-in prompt and link appear only
 * while the status is NotSignedIn. One listener handles every link, opening the two web links in
 * the browser and treating the LOGIN href as a command to start interactive sign-in.
 */
package com.github.cyvotia.onboarding.pages

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.platform.utils.getProject
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusListener
import com.github.cyvotia.status.CopilotStatusService
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import javax.swing.event.HyperlinkEvent
import kotlinx.html.a
import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.stream.createHTML

class LearnMorePage(
    next: PageProgress? = null,
    previous: PageProgress? = null,
    parentDisposable: Disposable,
) : Page(next, previous), CopilotStatusListener {
    /**
     * This initializer runs before init, so the first render already shows the current sign-in
     * state without waiting for an event.
     */
    private var currentStatus: CopilotStatus? = CopilotStatusService.getCurrentStatus().first
    /**
     * The custom message is ignored; only the status decides what is shown.
     */
    override fun onCopilotStatus(status: CopilotStatus, customMessage: String?) {
        currentStatus = status
        updateContent()
    }

    init {
        ApplicationManager.getApplication().messageBus.connect(parentDisposable).subscribe(CopilotStatusListener.TOPIC, this)
        updateContent();

        // registered once; updateContent runs again on every status change
        content.addHyperlinkListener { e ->
            if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                // Only clicks reach here. The href arrives as the description, so LOGIN is matched
                // as a plain marker rather than a URL, and any other href does nothing.
                when (e.description) {
                    FEEDBACK, DOCUMENTATION -> BrowserUtil.open(e.description)
                    LOGIN -> GitHubService.getInstance().loginInteractive(getProject())
                    else -> Unit
                }
            }
        }
    }

    /**
     * Replaces both the title and the content text on every call, so repeated status events leave
     * no stale sign-in section behind.
     */
    private fun updateContent() {
        title.text = createHTML().h1 {
            +"Learn more"
        }

        content.text = createHTML().div {
            +"Visit the documentation and the feedback forum to learn more about GitHub Copilot. report bugs, or ask questions to the community."
            br
            br
            a(href = DOCUMENTATION) {
                +"View documentation"
            }
            br
            a(href = FEEDBACK) {
                +"Feedback forum"
            }
            if (currentStatus == CopilotStatus.NotSignedIn) {
                br
                br
                +"Sign in to your GitHub account to get started."
                br
                br
                a(href = LOGIN) {
                    +"Sign in to GitHub"
                }
            }
        }
    }

    companion object {
        const val FEEDBACK = "https://github.com/orgs/community/discussions/categories/copilot"
        const val DOCUMENTATION = "https://docs.github.com/en/copilot"
        const val LOGIN = "login"
    }
}
