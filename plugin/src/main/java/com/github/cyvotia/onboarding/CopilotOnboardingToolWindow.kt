/*
 * Hosts an OnboardingPanel in a vertically oriented tool window panel.
 */
package com.github.cyvotia.onboarding

import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.wm.ToolWindow
import javax.swing.JComponent

class CopilotOnboardingToolWindow(private val toolWindow: ToolWindow) : SimpleToolWindowPanel(true) {

    /**
     * Each call builds a fresh OnboardingPanel rather than returning a cached one.
     */
    override fun getContent(): JComponent {
        return OnboardingPanel(toolWindow)
    }

    companion object {
        const val ID = "Welcome to GitHub Copilot"
    }
}
