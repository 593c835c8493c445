/*
 * Shows an onboarding page with links to the Copilot documentation and feedback forum, plus a
 * sign-in prompt and link while Copilot reports the user as not signed in. The page keeps the last
 * seen CopilotStatus and rebuilds its title, text and call-to-action panel from it. That rebuild
 * happens first at construction and again on every status event from the application message bus.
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

/**
 * Page with links to the GitHub Copilot documentation and feedback forum.
 *
 * @param next The next page.
 * @param previous The previous page.
 * @param parentDisposable Ends the status subscription when disposed.
 */
class LearnMorePage(
    next: PageProgress? = null,
    previous: PageProgress? = null,
    parentDisposable: Disposable,
) : Page(next, previous),
    CopilotStatusListener {
    /**
     * Set before the init block runs, because Kotlin runs property initializers and init blocks in
     * declaration order, and updateContent reads it there.
     */
    private var currentStatus: CopilotStatus? = CopilotStatusService.getCurrentStatus().first

    init {
        ApplicationManager.getApplication().messageBus.connect(parentDisposable).subscribe(CopilotStatusListener.TOPIC, this)
        updateContent()
    }

    private fun updateContent() {
        title.text =
            createHTML()
                .h1 {
                    +"Learn more"
                }

        content.text =
            createHTML()
                .div {
                    +"Visit the documentation and the feedback forum to learn more about GitHub Copilot. " +
                        "report bugs, or ask questions to the community."
                    br
                    br
                }

        // Clearing first keeps repeated status events from stacking duplicate links.
        callToActionSection.removeAll()
        // The inner add attaches the link to the page, and adding it to callToActionSection then
        // moves it there, since a Swing component has only one parent.
        callToActionSection.add(
            add(
                KeyboardAccessibleLink("<html><a href=$DOCUMENTATION>View documentation</a></html>") {
                    BrowserUtil.open(DOCUMENTATION)
                },
            ),
        )

        callToActionSection.add(
            add(
                KeyboardAccessibleLink("<html><a href=$FEEDBACK>Feedback forum</a></html>") {
                    BrowserUtil.open(FEEDBACK)
                },
            ),
        )

        if (currentStatus == CopilotStatus.NotSignedIn) {
            val label = JLabel("Sign in to your GitHub account to get started.")
            padding(label, 18, 0, 18, 0)
            callToActionSection.add(label)

            callToActionSection.add(
                KeyboardAccessibleLink("<html><a href=$LOGIN>Sign in to GitHub</a></html>") {
                    GitHubService.getInstance().loginInteractive(project)
                },
            )
        }
        callToActionSection.revalidate()
        callToActionSection.repaint()
    }

    override fun onCopilotStatus(status: CopilotStatus, customMessage: String?) {
        currentStatus = status
        updateContent()
    }

    companion object {
        const val FEEDBACK = "https://github.com/orgs/community/discussions/categories/copilot"
        const val DOCUMENTATION = "https://docs.github.com/en/copilot"
        const val LOGIN = "login"
    }
}
