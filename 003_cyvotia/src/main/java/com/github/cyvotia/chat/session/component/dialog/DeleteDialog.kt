/*
 * Asks the user to confirm deleting either one chat conversation or all of them, with the dialog's
 * OK button relabelled Delete.
 */
package com.github.cyvotia.chat.session.component.dialog

import com.github.cyvotia.chat.session.ChatSession
import com.intellij.openapi.ui.DialogWrapper

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel

internal class DeleteDialog(
    private val chatSession: ChatSession? = null,
    all: Boolean = false,
) : DialogWrapper(true) {
    init {
        title = if (all) {
            "Delete All Copilot Chat Conversations"
        } else {
            "Delete Current Copilot Chat Conversation"
        }
        setSize(350, 150)
        // DialogWrapper.init() builds the panel and buttons through the overrides below, so it
        // must come after the title and size are set.
        init()
    }

    override fun createCenterPanel(): JComponent {
        // The message depends only on whether a session was passed. With null it speaks of all
        // conversations; otherwise it quotes the session's current name.
        val conversation = if (chatSession == null) "all conversations" else "the current conversation \"${chatSession.name.value}\""
        val message = "Delete $conversation? This action can't be undone."
        val html = "<html>$message</html>"
        return JLabel(html)
    }

    override fun createActions(): Array<Action> {
        // The stock OK action is reused under a new label, so pressing Delete still closes the
        // dialog with the OK exit code.
        val deleteAction = getOKAction().apply {
            putValue(Action.NAME, "Delete")
        }
        return arrayOf(deleteAction, getCancelAction())
    }
}
