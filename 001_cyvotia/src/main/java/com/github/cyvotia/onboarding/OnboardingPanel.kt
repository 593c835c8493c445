/*
 * Shows the onboarding tool window: a banner on top and a card stack of five pages below it. Each
 * page's next and previous actions call `showStep` for a neighbouring card, which gives the order
 * Welcome, Suggestions, Chat, Configure, Learn More. The panel subscribes to feature-flag changes
 * on the application message bus. Each change rebuilds the card stack and returns to Welcome. Card
 * switches are queued with `invokeLater`, so they never run inside the caller.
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

    companion object {
        const val WELCOME = "Welcome"
        const val SUGGESTIONS = "Suggestions"
        const val CHAT = "Chat"
        const val CONFIGURE = "Configure"
        const val LEARN_MORE = "Learn More"
    }

    /**
     * The constraints let the banner icon take spare space, stretched horizontally and centred.
     */
    val banner = BannerPanel().apply {
        val c = GridBagConstraints().apply {
            gridx = GridBagConstraints.RELATIVE
            gridy = GridBagConstraints.RELATIVE
            weightx = 1.0
            weighty = 1.0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
        }
        val icon = JLabel(CopilotIcons.CopilotOnboardingBanner)
        icon.isOpaque = false
        add(icon, c)
    }

    private val cardLayout = CardLayout()

    /**
     * The map keys also serve as the card names inside `pageContent`. The lambdas call `showStep`
     * only when a page button is used, which is after construction has finished.
     */
    private val steps: Map<String, Page> = mapOf(
        WELCOME to WelcomePage(
            progress = PageProgress(message = CopilotBundle.get("copilot.onboarding.welcome.next.button"), action = ProgressAction { showStep(SUGGESTIONS) }),
            parentDisposable = toolWindow.disposable,
        ),
        SUGGESTIONS to SuggestionsPage(
            next = PageProgress(message = CopilotBundle.get("copilot.onboarding.suggestions.next.button"), action = ProgressAction { showStep(CHAT) }),
            previous = PageProgress(message = CopilotBundle.get("copilot.onboarding.suggestions.previous.button"), action = ProgressAction { showStep(WELCOME) }),
        ),
        CHAT to ChatPage(
            next = PageProgress(message = CopilotBundle.get("copilot.onboarding.chat.next.button"), action = ProgressAction { showStep(CONFIGURE) }),
            previous = PageProgress(message = CopilotBundle.get("copilot.onboarding.chat.previous.button"), action = ProgressAction { showStep(SUGGESTIONS) }),
        ),
        CONFIGURE to ConfigurePage(
            next = PageProgress(message = CopilotBundle.get("copilot.onboarding.configure.next.button"), action = ProgressAction { showStep(LEARN_MORE) }),
            previous = PageProgress(message = CopilotBundle.get("copilot.onboarding.configure.previous.button"), action = ProgressAction { showStep(CHAT) }),
        ),
        LEARN_MORE to LearnMorePage(
            next = PageProgress(message = CopilotBundle.get("copilot.onboarding.learn.more.next.button"), action = ProgressAction {
                // Resets to Welcome before hiding, so the next time the window opens it starts
                // from the first page.
                showStep(WELCOME)
                toolWindow.hide()
            }),
            previous = PageProgress(message = CopilotBundle.get("copilot.onboarding.learn.more.previous.button"), action = ProgressAction { showStep(CONFIGURE) }),
            parentDisposable = toolWindow.disposable,
        ),
    )

    /**
     * Declared before `init`, so it already exists when `updateSteps` runs there.
     */
    private val pageContent = JPanel(cardLayout)

    init {
        isOpaque = false

        // After this, `onFeatureFlags` calls `updateSteps` on every flag change for as long as the
        // connection lasts.
        ApplicationManager.getApplication()
            .messageBus
            .connect(toolWindow.disposable)
            .subscribe(CopilotFeatureFlagsListener.TOPIC, this)

        // Must run before `pageContent` is added to the panel, so the panel is first shown already
        // filled with cards.
        updateSteps()

        add(banner, BorderLayout.NORTH)
        add(pageContent, BorderLayout.CENTER)
    }

    private fun updateSteps() {
        // Clears the old cards first, so a rebuild after a flag change does not add the same page
        // objects twice.
        pageContent.removeAll()
        steps.forEach {
            pageContent.add(it.value, it.key)
        }
        // Passes `false` so that building or rebuilding the cards does not move keyboard focus
        // away from the user.
        showStep(WELCOME, false)
    }

    override fun onFeatureFlags(featureFlags: CopilotFeatureFlags) {
        updateSteps()
    }

    /**
     * Display onboarding step screen
     *
     * @param stepName name of the step to show
     * @param focus optional flag: focus on the page title after switch to the step screen
     */
    private fun showStep(stepName: String, focus: Boolean = true) {
        // An unknown step name does nothing and returns silently.
        val page = steps[stepName] ?: return

        // switch the card later on the event dispatch thread
        ApplicationManager.getApplication().invokeLater {
            // Focus is requested only after the card has become visible, because a title on a
            // hidden card cannot take focus.
            cardLayout.show(pageContent, stepName)
            if (focus) {
                page.title.requestFocus()
            }
        }
    }
}
