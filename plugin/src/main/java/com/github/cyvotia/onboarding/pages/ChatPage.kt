/*
 * Builds a fixed onboarding page that invites the user to open the Copilot Chat tool window. The
 * title, text and single link are set once in init and are never rebuilt.
 */
package com.github.cyvotia.onboarding.pages

import com.github.cyvotia.onboarding.KeyboardAccessibleLink
import com.github.cyvotia.platform.utils.project
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.stream.createHTML

class ChatPage(next: PageProgress? = null, previous: PageProgress? = null) : Page(next, previous) {
    companion object {
        const val CHAT = "chat"
    }

    init {
        title.text = createHTML(false).h1 { +"Ask GitHub Copilot" }
        content.text = createHTML(false).div {
            +("Unleash the power of GitHub Copilot Chat to get answers to your development questions with code examples," +
                    " code explanations, debugging, and quick test generation.")
            br
            br
        }
        callToActionSection.add(KeyboardAccessibleLink(
            "<html><a href=$CHAT>Open GitHub Copilot Chat</a></html>",
            {
                // getToolWindow returns null when no tool window with this id is registered for
                // the project, and then the click does nothing.
                ToolWindowManager.getInstance(project).getToolWindow("GitHub Copilot Chat")?.show()
            }))
    }
}
