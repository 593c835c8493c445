/*
 * Builds a sign-in prompt with fixed English texts: a Copilot icon, two centred notices and a
 * button that starts GitHubService's interactive login.
 */
package com.github.cyvotia.chat.auth

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.github.GitHubService
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.ui.dsl.gridLayout.VerticalGaps

fun loginPanel(project: Project) = panel {
    // The icon row gets a top gap of 20.
    row {
        icon(CopilotIcons.COPILOT).horizontalAlign(HorizontalAlign.CENTER)
    }.customize(VerticalGaps(top = 20))
    row {
        label("You are not signed in to GitHub").horizontalAlign(HorizontalAlign.CENTER)
    }
    row {
        label("Please sign in to use Copilot").horizontalAlign(HorizontalAlign.CENTER)
    }
    row {
        // Login uses the project passed in, unlike PanelType.SignInPanel, which picks
        // ProjectUtils.getBestProject().
        button(
            "Sign in to GitHub",
        ) { GitHubService.getInstance().loginInteractive(project) }.horizontalAlign(HorizontalAlign.CENTER)
    }
}
