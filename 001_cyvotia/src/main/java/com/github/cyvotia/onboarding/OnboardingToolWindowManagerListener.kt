/*
 * Opens the onboarding tool window automatically the first time it is registered. It does this by
 * keeping a record in the application-level `ToolWindowRegistrationSettings` state. The record is
 * written before the window is shown, so the window is shown at most once, even if showing it
 * fails. Any error, including a missing service, is logged as a warning, and the window then stays
 * closed.
 */
package com.github.cyvotia.onboarding

import com.github.cyvotia.platform.state.ToolWindowRegistrationSettings
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

class OnboardingToolWindowManagerListener : ToolWindowManagerListener {
    private val log = GitHubLogger(OnboardingToolWindowManagerListener::class.java)

    override fun toolWindowsRegistered(ids: List<String>, toolWindowManager: ToolWindowManager) {
        if (ids.contains("Welcome to GitHub Copilot")) {
            // show tool window on the first run
            try {
                val serviceClass = ToolWindowRegistrationSettings::class.java
                val settings = ApplicationManager.getApplication().getService(serviceClass)
                    ?: throw RuntimeException("Cannot find service " + serviceClass.name + " (classloader: " + serviceClass.classLoader)

                // remember that the onboarding screen was shown to skip it on the next runs
                val state = settings.state
                val key = "Welcome to GitHub Copilot"
                // This tests whether the key is present, not its value, so any stored entry, even
                // `false`, stops the window from opening.
                if (!state.panelsShown.containsKey(key)) {
                    state.panelsShown[key] = true

                    // The show is queued through the manager rather than done inside the
                    // registration callback. A window that cannot be found is skipped, but it
                    // still counts as shown.
                    toolWindowManager.invokeLater {
                        toolWindowManager.getToolWindow(key)?.show()
                    }
                }
            } catch (e: Exception) {
                // The error is logged and not rethrown, so the other tool windows keep registering
                // normally.
                log.warn("Failed to determine onboarding tool window shown state", e)
            }
        }
    }
}
