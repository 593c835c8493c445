/*
 * Builds a five-step onboarding wizard: a banner on top and, below it, a card panel that holds one
 * page per step. Each page gets PageProgress objects whose ProgressAction calls showStep with the
 * next or previous step name, so the pages move between steps only through that method. The last
 * page's forward action goes back to the welcome page and hides the tool window. A feature-flag
 * subscription, bound to the tool window's disposable, rebuilds the cards and resets the wizard to
 * the welcome page.
 */
package com.github.cyvotia.onboarding

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.onboarding.pages.ChatPage
import com.github.cyvotia.onboarding.pages.ConfigurePage
import com.github.cyvotia.onboarding.pages.LearnMorePage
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

/**
 * The panel containing the onboarding experience.
 * @param toolWindow the tool window that will contain the [OnboardingPanel].
 */
class OnboardingPanel(toolWindow: ToolWindow) : JPanel(BorderLayout()), CopilotFeatureFlagsListener {
    /**
     * The constraints use RELATIVE placement and horizontal fill, so the banner image stretches
     * across the panel width; the label is non-opaque so the banner's own background shows behind
     * it.
     */
    val banner =
        BannerPanel().apply {
            val constraints =
                GridBagConstraints().apply {
                    gridx = GridBagConstraints.RELATIVE
                    gridy = GridBagConstraints.RELATIVE
                    weightx = 1.0
                    weighty = 1.0
                    fill = GridBagConstraints.HORIZONTAL
                    anchor = GridBagConstraints.CENTER
                }
            add(
                JLabel(
                    CopilotIcons.CopilotOnboardingBanner
                ).apply { isOpaque = false },
                constraints
            )
        }

    /**
     * One CardLayout instance is shared by pageContent and showStep, because CardLayout.show only
     * works with the container that uses that layout.
     */
    private val cardLayout = CardLayout()

    /**
     * The steps in the onboarding experience.
     */
    private val steps =
        mapOf(
            WELCOME to WelcomePage(PageProgress(CopilotBundle.get("copilot.onboarding.welcome.next.button"), ProgressAction { showStep(SUGGESTIONS) }), parentDisposable = toolWindow.disposable),
            SUGGESTIONS to SuggestionsPage(PageProgress(CopilotBundle.get("copilot.onboarding.suggestions.next.button"), ProgressAction { showStep(CHAT) }), PageProgress(CopilotBundle.get("copilot.onboarding.suggestions.previous.button"), ProgressAction { showStep(WELCOME) })),
            CHAT to ChatPage(PageProgress(CopilotBundle.get("copilot.onboarding.chat.next.button"), ProgressAction { showStep(CONFIGURE) }), PageProgress(CopilotBundle.get("copilot.onboarding.chat.previous.button"), ProgressAction { showStep(SUGGESTIONS) })),
            CONFIGURE to ConfigurePage(PageProgress(CopilotBundle.get("copilot.onboarding.configure.next.button"), ProgressAction { showStep(LEARN_MORE) }), PageProgress(CopilotBundle.get("copilot.onboarding.configure.previous.button"), ProgressAction { showStep(CHAT) })),
            LEARN_MORE to
                LearnMorePage(
                    PageProgress(
                        CopilotBundle.get("copilot.onboarding.learn.more.next.button"),
                        ProgressAction {
                            // The wizard resets to the first step before hiding, so reopening the
                            // tool window starts at Welcome rather than at Learn More.
                            showStep(WELCOME)
                            toolWindow.hide()
                        }
                    ),
                    PageProgress(CopilotBundle.get("copilot.onboarding.learn.more.previous.button"), ProgressAction { showStep(CONFIGURE) }),
                    toolWindow.disposable
                )
        )

    /**
     * The step names in steps double as card names in this panel, so the same keys select pages in
     * showStep.
     */
    private val pageContent = JPanel(cardLayout)

    init {
        isOpaque = false
        // The connection is tied to the tool window's disposable, so flag notifications stop when
        // the tool window is disposed.
        ApplicationManager.getApplication().messageBus.connect(toolWindow.disposable).subscribe(CopilotFeatureFlagsListener.TOPIC, this)
        // This must run after pageContent is initialized, which is why that property is declared
        // above init.
        updateSteps()

        add(banner, BorderLayout.NORTH)
        add(pageContent, BorderLayout.CENTER)
    }

    private fun updateSteps() {
        // Clearing first means each rebuild leaves exactly the pages in steps, with no leftover
        // cards.
        pageContent.removeAll()

        steps.forEach { (name, panel) ->
            pageContent.add(panel, name)
        }

        // After every rebuild, including flag changes, the visible card returns to Welcome.
        showStep(WELCOME)
    }

    /**
     * Triggered when feature flags change, and re-adds the [steps] to the page content.
     */
    override fun onFeatureFlags(featureFlags: CopilotFeatureFlags) {
        // Any flag change rebuilds the cards, which also sends the user back to the first step.
        updateSteps()
    }

    /**
     * Shows the specified step.
     * @param stepName the name of the step.
     */
    private fun showStep(stepName: String) {
        // Names that are not keys of steps are ignored, so showStep("Intro") does nothing.
        if (steps[stepName] == null) return
        // The card switch is queued through invokeLater rather than done inside the caller, so it
        // happens after the current UI event has finished.
        ApplicationManager.getApplication().invokeLater {
            cardLayout.show(pageContent, stepName)
        }
    }

    companion object {
        /**
         * These values are both map keys and CardLayout names; "Learn More" contains a space,
         * which CardLayout accepts as a name.
         */
        const val WELCOME = "Welcome"
        const val SUGGESTIONS = "Suggestions"
        const val CHAT = "Chat"
        const val CONFIGURE = "Configure"
        const val LEARN_MORE = "Learn More"
    }
}
