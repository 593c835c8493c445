/*
 * Hosts a five-step onboarding walkthrough in a tool window, with a banner image at the top and
 * the pages sharing the centre through a CardLayout keyed by the step-name constants. Each page
 * gets next and previous PageProgress actions that only call showStep, so all navigation runs
 * through the map of steps built in init. The panel listens for feature-flag changes on the
 * application message bus, rebuilding the cards and returning to the welcome step each time, and
 * that subscription ends when the tool window's disposable is disposed.
 */
package com.github.cyvotia.onboarding

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.onboarding.pages.ChatPage
import com.github.cyvotia.onboarding.pages.ConfigurePage
import com.github.cyvotia.onboarding.pages.LearnMorePage
import com.github.cyvotia.onboarding.pages.Page
import com.github.cyvotia.onboarding.pages.PageProgress
import com.github.cyvotia.onboarding.pages.ProgressAction
import com.github.cyvotia.onboarding.pages.SuggestionsPage
import com.github.cyvotia.onboarding.pages.WelcomePage
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.ToolWindow
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.GridBagConstraints
import javax.swing.JLabel
import javax.swing.JPanel

class OnboardingPanel(toolWindow: ToolWindow) : JPanel(BorderLayout()), CopilotFeatureFlagsListener {
    private val cardLayout = CardLayout()
    /**
     * Keys are the companion constants and also serve as CardLayout card names; showStep ignores
     * any name missing from this map. mapOf keeps insertion order, so the cards are added from
     * welcome through learn more.
     */
    private val steps: Map<String, Page>
    private val pageContent: JPanel
    val banner: BannerPanel = BannerPanel().apply {
        add(JLabel(CopilotIcons.CopilotOnboardingBanner).apply {
            isOpaque = false
        }, GridBagConstraints().apply {
            gridx = GridBagConstraints.RELATIVE
            gridy = GridBagConstraints.RELATIVE
            weightx = 1.0
            weighty = 1.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
        })
    }

    init {
        // The welcome page has no previous action and the learn-more page's next action leaves the
        // walkthrough, so the steps form a straight chain with those two ends.
        steps = mapOf(
            WELCOME to WelcomePage(next = PageProgress(
                CopilotBundle["copilot.onboarding.welcome.next.button"],
                ProgressAction { showStep(SUGGESTIONS) }
            ), parentDisposable = toolWindow.disposable),
            SUGGESTIONS to SuggestionsPage(
                next = PageProgress(
                    CopilotBundle["copilot.onboarding.suggestions.next.button"],
                    ProgressAction { showStep(CHAT) }
                ),
                previous = PageProgress(
                    CopilotBundle["copilot.onboarding.suggestions.previous.button"],
                    ProgressAction { showStep(WELCOME) },
                )
            ),
            CHAT to ChatPage(
                next = PageProgress(
                    CopilotBundle["copilot.onboarding.chat.next.button"],
                    ProgressAction { showStep(CONFIGURE) }
                ),
                previous = PageProgress(
                    CopilotBundle["copilot.onboarding.chat.previous.button"],
                    ProgressAction { showStep(SUGGESTIONS) }
                ),
            ),
            CONFIGURE to ConfigurePage(
                next = PageProgress(
                    CopilotBundle["copilot.onboarding.configure.next.button"],
                    ProgressAction { showStep(LEARN_MORE) }
                ),
                previous = PageProgress(
                    CopilotBundle["copilot.onboarding.configure.previous.button"],
                    ProgressAction { showStep(CHAT) }
                ),
            ),
            LEARN_MORE to LearnMorePage(
                next = PageProgress(CopilotBundle["copilot.onboarding.learn.more.next.button"],
                    ProgressAction {
                        // Hides the window first and then queues a return to the welcome step, so
                        // reopening the window starts the walkthrough from the beginning.
                        toolWindow.hide()
                        showStep(WELCOME)
                    }),
                previous = PageProgress(
                    CopilotBundle["copilot.onboarding.learn.more.previous.button"],
                    ProgressAction { showStep(CONFIGURE) }
                ),
                parentDisposable = toolWindow.disposable,
            ),
        )

        // Must exist before updateSteps runs below, because it fills this panel with the pages.
        pageContent = JPanel(cardLayout)
        isOpaque = false

        // Ties the connection to the tool window's disposable, so onFeatureFlags stops being
        // called once the window is disposed.
        ApplicationManager.getApplication().messageBus.connect(toolWindow.disposable)
            .subscribe(CopilotFeatureFlagsListener.TOPIC, this)

        updateSteps()

        add(banner, BorderLayout.NORTH)
        add(pageContent, BorderLayout.CENTER)
    }

    private fun updateSteps() {
        // Clearing first keeps each page registered once under its name when this runs again after
        // a flag change; the same page objects are added back, not rebuilt.
        pageContent.removeAll()
        steps.forEach { (name, page) ->
            pageContent.add(page, name)
        }
        showStep(WELCOME)
    }

    override fun onFeatureFlags(featureFlags: CopilotFeatureFlags) {
        updateSteps()
    }

    /**
     * The switch is queued with invokeLater, so the visible card changes only after the current
     * event finishes.
     */
    fun showStep(stepName: String) {
        if (steps[stepName] == null) return
        ApplicationManager.getApplication().invokeLater {
            cardLayout.show(pageContent, stepName)
        }
    }

    companion object {
        const val WELCOME = "Welcome"
        const val SUGGESTIONS = "Suggestions"
        const val CHAT = "Chat"
        const val CONFIGURE = "Configure"
        const val LEARN_MORE = "Learn More"
    }
}
