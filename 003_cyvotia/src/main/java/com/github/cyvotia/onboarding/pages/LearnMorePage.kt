/*
 * Shows the onboarding page that points users to the Copilot documentation and the community
 * feedback forum, and adds a sign-in prompt while the user is not signed in. The status is read
 * once at construction and then kept current by a message bus subscription. Each status event
 * stores the new value and rebuilds the call-to-action links through updateContent.
 */
package com.github.cyvotia.onboarding.pages

import com.github.cyvotia.chat.formatting.padding
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.onboarding.KeyboardAccessibleLink
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusListener
import com.github.cyvotia.status.CopilotStatusService
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import javax.swing.JLabel
import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.stream.createHTML

class LearnMorePage(next: PageProgress? = null, previous: PageProgress? = null, parentDisposable: Disposable) :
    Page(next, previous),
    CopilotStatusListener {
    companion object {
        const val FEEDBACK = "https://github.com/orgs/community/discussions/categories/copilot"
        const val DOCUMENTATION = "https://docs.github.com/en/copilot"
        const val LOGIN = "login"
    }

    /**
     * Declared before the init block, so it is already set when the first updateContent call reads
     * it.
     */
    private var currentStatus: CopilotStatus? = CopilotStatusService.getCurrentStatus().first

    /**
     * The bus connection is tied to parentDisposable, so the subscription ends when that
     * disposable is disposed.
     */
    init {
        // Rebuild the page whenever the Copilot status changes
        ApplicationManager.getApplication().messageBus.connect(parentDisposable).subscribe(CopilotStatusListener.TOPIC, this)
        // Status events arrive only through the bus, so the page is built once here from the
        // status read at construction.
        updateContent()
    }

    private fun updateContent() {
        title.text = createHTML(false).h1 { +"Learn more" }
        content.text = createHTML(false).div {
            +"Visit the documentation and the feedback forum to learn more about GitHub Copilot. report bugs," +
                    " or ask questions to the community."
            br
            br
        }
        // Clears the old children first; without this, every status change would append another
        // copy of each link.
        callToActionSection.removeAll()
        callToActionSection.add(add(KeyboardAccessibleLink("<html><a href=$DOCUMENTATION>View documentation</a></html>",
            {
                BrowserUtil.open(DOCUMENTATION)
            })))
        callToActionSection.add(add(KeyboardAccessibleLink("<html><a href=$FEEDBACK>Feedback forum</a></html>",
            {
                BrowserUtil.open(FEEDBACK)
            })))
        // The sign-in prompt and link are added only for NotSignedIn; any other status, including
        // null, leaves just the documentation and forum links.
        if (currentStatus == CopilotStatus.NotSignedIn) {
            callToActionSection.add(JLabel("Sign in to your GitHub account to get started.").apply { padding(18, 0, 18, 0) })
            callToActionSection.add(
                KeyboardAccessibleLink(
                    "<html><a href=$LOGIN>Sign in to GitHub</a></html>",
                    {
                        GitHubService.getInstance().loginInteractive(project)
                    })
            )
        }
        // Children may change after the panel is on screen, so layout and painting are redone to
        // make the new links visible.
        callToActionSection.revalidate()
        callToActionSection.repaint()
    }

    /**
     * Only the status is kept, and the page is rebuilt on every event, even when the status has
     * not changed.
     */
    override fun onCopilotStatus(status: CopilotStatus, customMessage: String?) {
        currentStatus = status
        updateContent()
    }
}
