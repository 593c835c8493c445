/*
 * Builds an onboarding page whose title and body are HTML strings made with kotlinx.html and set
 * on the inherited title and content components. A click on the body's single link shows a tool
 * window of the current project. The link's href and the listener's check both use the CHAT
 * constant, so they always stay in step.
 */
package com.github.cyvotia.onboarding.pages

import com.github.cyvotia.platform.utils.getProject
import com.intellij.openapi.wm.ToolWindowManager
import javax.swing.event.HyperlinkEvent
import kotlinx.html.a
import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.stream.createHTML

class ChatPage(next: PageProgress? = null, previous: PageProgress? = null) : Page(next, previous) {
    init {
        title.text = createHTML(prettyPrint = false).h1 {
            +"Ask GitHub Copilot"
        }

        content.text = createHTML(prettyPrint = false).div {
            +"Unleash the power of GitHub Copilot Chat to get answers to your development questions with code examples, code explanations, debugging, and quick test generation."
            br
            br
            // The href is a plain token, not a URL. The listener reads it back as
            // event.description and compares it with CHAT.
            a(href = CHAT) { +"Open GitHub Copilot Chat" }
        }

        content.addHyperlinkListener { event ->
            if (event.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                if (event.description == CHAT) {
                    val toolWindowManager = ToolWindowManager.getInstance(getProject())
                    // getToolWindow returns null when no tool window is registered under this id.
                    // The safe call on show then does nothing.
                    val toolWindow = toolWindowManager.getToolWindow("GitHub Copilot Chat")
                    toolWindow?.show()
                }
            }
        }
    }

    companion object {
        const val CHAT = "chat"
    }
}
