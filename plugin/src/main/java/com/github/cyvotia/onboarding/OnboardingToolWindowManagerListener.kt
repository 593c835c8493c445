/*
 * Shows the onboarding tool window the first time it is registered, using a persisted map of shown
 * panels as the record. Registrations of other tool windows are ignored, and any failure is logged
 * as a warning instead of being thrown.
 */
package com.github.cyvotia.onboarding

import com.github.cyvotia.platform.state.ToolWindowRegistrationSettings
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

/**
 * Listener that shows the onboarding tool window the first time it is registered.
 */
class OnboardingToolWindowManagerListener : ToolWindowManagerListener {
    private val log = GitHubLogger(javaClass)
    override fun toolWindowsRegistered(
        ids: List<String>,
        toolWindowManager: ToolWindowManager
    ) {
        if (!ids.contains("Welcome to GitHub Copilot")) return

        try {
            val registrationState =
                ToolWindowRegistrationSettings.instance.state
            // Any existing entry blocks showing, even a false value, because only key presence is
            // checked.
            if (!registrationState.panelsShown.containsKey("Welcome to GitHub Copilot")) {
                // The window is marked as shown before it is shown, so a failed show still counts
                // as shown.
                registrationState.panelsShown["Welcome to GitHub Copilot"] = true
                toolWindowManager.invokeLater {
                    toolWindowManager.getToolWindow("Welcome to GitHub Copilot")?.show()
                }
            }
        } catch (e: Exception) {
            log.warn("Failed to determine onboarding tool window shown state", e)
        }
    }
}
