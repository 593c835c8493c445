/*
 * A tool window panel that shows a banner image above a five-page onboarding wizard, with the
 * pages swapped by a CardLayout. Each page receives PageProgress callbacks that call showStep with
 * a neighbouring key, so next and previous walk Welcome, Suggestions, Chat, Configure and Learn
 * More. The last page's next returns to Welcome and hides the tool window. The panel subscribes to
 * feature-flag changes for the tool window's lifetime, and each change re-adds the pages and
 * resets to Welcome.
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
        /**
         * These keys name both the entries in steps and the CardLayout cards, so showStep works
         * only while the two use the same strings.
         */
        const val WELCOME = "Welcome"
        const val SUGGESTIONS = "Suggestions"
        const val CHAT = "Chat"
        const val CONFIGURE = "Configure"
        const val LEARN_MORE = "Learn More"
    }

    val banner: BannerPanel
    private val cardLayout: CardLayout
    private val steps: Map<String, Page>
    private val pageContent: JPanel

    init {
        banner = BannerPanel().also {
            val constraints = GridBagConstraints().apply {
                gridx = GridBagConstraints.RELATIVE
                gridy = GridBagConstraints.RELATIVE
                weightx = 1.0
                weighty = 1.0
                fill = GridBagConstraints.HORIZONTAL
                anchor = GridBagConstraints.CENTER
            }

            val label = JLabel(CopilotIcons.CopilotOnboardingBanner).apply {
                isOpaque = false
            }
            it.add(label, constraints)
        }
        cardLayout = CardLayout()
        // Pages are built once here; every later update re-adds these same instances instead of
        // creating new ones.
        steps = mapOf(
            WELCOME to WelcomePage(
                PageProgress(CopilotBundle.get("copilot.onboarding.welcome.next.button"), ProgressAction {
                    showStep(SUGGESTIONS)
                }),
                parentDisposable = toolWindow.disposable
            ),
            SUGGESTIONS to SuggestionsPage(
                PageProgress(CopilotBundle.get("copilot.onboarding.suggestions.next.button"), ProgressAction {
                    showStep(CHAT)
                }),
                PageProgress(CopilotBundle.get("copilot.onboarding.suggestions.previous.button"), ProgressAction {
                    showStep(WELCOME)
                })
            ),
            CHAT to ChatPage(
                PageProgress(CopilotBundle.get("copilot.onboarding.chat.next.button"), ProgressAction {
                    showStep(CONFIGURE)
                }),
                PageProgress(CopilotBundle.get("copilot.onboarding.chat.previous.button"), ProgressAction {
                    showStep(SUGGESTIONS)
                })
            ),
            CONFIGURE to ConfigurePage(
                PageProgress(CopilotBundle.get("copilot.onboarding.configure.next.button"), ProgressAction {
                    showStep(LEARN_MORE)
                }),
                PageProgress(CopilotBundle.get("copilot.onboarding.configure.previous.button"), ProgressAction {
                    showStep(CHAT)
                })
            ),
            LEARN_MORE to LearnMorePage(
                PageProgress(CopilotBundle.get("copilot.onboarding.learn.more.next.button"), ProgressAction {
                    // Resets to Welcome so the next opening starts over; the switch is queued
                    // through invokeLater, so it may run after hide.
                    showStep(WELCOME)
                    toolWindow.hide()
                }),
                PageProgress(CopilotBundle.get("copilot.onboarding.learn.more.previous.button"), ProgressAction {
                    showStep(CONFIGURE)
                }),
                toolWindow.disposable
            )
        )
        pageContent = JPanel(cardLayout)
        isOpaque = false

        // The connection is tied to the tool window's disposable, so the subscription ends when
        // the tool window is disposed.
        ApplicationManager.getApplication().messageBus.connect(toolWindow.disposable)
            .subscribe(CopilotFeatureFlagsListener.TOPIC, this)

        // Must come after pageContent is assigned, because it fills that panel; it also queues
        // Welcome without moving focus during construction.
        updateSteps()

        add(banner, BorderLayout.NORTH)
        add(pageContent, BorderLayout.CENTER)
    }

    private fun updateSteps() {
        // Clears existing cards before the same page instances are registered again under their
        // keys.
        pageContent.removeAll()

        steps.forEach {
            pageContent.add(it.value, it.key)
        }

        // Focus is left alone here because this runs during construction and on every flag change,
        // not after a user action.
        showStep(WELCOME, requestFocus = false)
    }

    /**
     * The flag values are not read; any notification just rebuilds the cards and returns to
     * Welcome.
     */
    override fun onFeatureFlags(featureFlags: CopilotFeatureFlags) {
        updateSteps()
    }

    private fun showStep(stepName: String, requestFocus: Boolean = true) {
        // An unknown name does nothing; for a known name, the card switch and the focus request
        // run later on the application's event queue.
        steps[stepName]?.let {
            ApplicationManager.getApplication().invokeLater {
                cardLayout.show(pageContent, stepName)

                if (requestFocus) {
                    // Moves keyboard focus to the shown page's title component.
                    it.title.requestFocus()
                }
            }
        }
    }
}
