/*
 * Listens for tool window registrations. The first time the onboarding window's id appears, it
 * records that id in the registration state and shows that window once. The entry is written
 * before the show is queued, so later registrations skip it. Any exception, including a missing
 * settings service, is logged as a warning instead of escaping the listener.
 */
package com.github.cyvotia.onboarding

import com.github.cyvotia.platform.state.ToolWindowRegistrationSettings
import com.github.cyvotia.platform.state.ToolWindowRegistrationState
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerListener

class OnboardingToolWindowManagerListener : ToolWindowManagerListener {
    private val log = GitHubLogger(this::class.java)

    override fun toolWindowsRegistered(ids: List<String>, toolWindowManager: ToolWindowManager) {
        if (ids.contains("Welcome to GitHub Copilot")) {
            try {
                // if we've not shown the onboarding panel, show it
                val settings = ApplicationManager.getApplication().getService(ToolWindowRegistrationSettings::class.java)
                    ?: throw RuntimeException(
                        "Cannot find service ${ToolWindowRegistrationSettings::class.java.name} (classloader: " +
                            ToolWindowRegistrationSettings::class.java.classLoader
                    )
                val state: ToolWindowRegistrationState = settings.state
                // The check uses only the key, so any recorded entry, even one set to false,
                // counts as already shown.
                if (!state.panelsShown.containsKey("Welcome to GitHub Copilot")) {
                    state.panelsShown["Welcome to GitHub Copilot"] = true

                    // Deferred through the manager's invokeLater; the ?. skips showing when the
                    // lookup returns null.
                    toolWindowManager.invokeLater {
                        toolWindowManager.getToolWindow("Welcome to GitHub Copilot")?.show()
                    }
                }
            } catch (e: Exception) {
                log.warn("Failed to determine onboarding tool window shown state", e)
            }
        }
    }
}
