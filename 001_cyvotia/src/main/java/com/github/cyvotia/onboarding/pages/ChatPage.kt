/*
 * Builds an onboarding page that asks the user to try GitHub Copilot Chat, passing its neighbour
 * pages to Page. The init block fills the inherited title and content holders with HTML strings
 * made by kotlinx.html. It then adds one link to callToActionSection that opens the chat tool
 * window.
 */
package com.github.cyvotia.onboarding.pages

import com.github.cyvotia.onboarding.KeyboardAccessibleLink
import com.github.cyvotia.platform.utils.getProject
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.html.br
import kotlinx.html.div
import kotlinx.html.h1
import kotlinx.html.stream.createHTML

class ChatPage(
    next: PageProgress? = null,
    previous: PageProgress? = null
) : Page(next, previous) {
    init {
        // Passing false turns off pretty printing, so the HTML string gets no added indentation or
        // newlines.
        title.text = createHTML(false).h1 { +"Ask GitHub Copilot" }

        content.text =
            createHTML(false)
                .div {
                    +"Unleash the power of GitHub Copilot Chat to get answers to your development questions with code examples, code explanations, debugging, and quick test generation."
                    // The two line breaks leave blank space under the text, above the
                    // call-to-action link.
                    br; br
                }

        callToActionSection.add(
            KeyboardAccessibleLink("<html><a href=$CHAT>Open GitHub Copilot Chat</a></html>") {
                // The lookup uses the tool window's id; ?.show() does nothing when no window with
                // that id is registered for the project.
                ToolWindowManager.getInstance(getProject()).getToolWindow("GitHub Copilot Chat")?.show()
            }
        )
    }

    companion object {
        const val CHAT = "chat"
    }
}
