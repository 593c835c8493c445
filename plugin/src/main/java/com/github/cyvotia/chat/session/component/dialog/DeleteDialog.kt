/*
 * Confirmation dialog for deleting either one chat conversation or all of them, with OK relabeled
 * Delete.
 */
package com.github.cyvotia.chat.session.component.dialog

import com.github.cyvotia.chat.session.ChatSession
import com.intellij.openapi.ui.DialogWrapper

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel

class DeleteDialog(private val chatSession: ChatSession? = null, all: Boolean = false) : DialogWrapper(true) {
    init {
        // The title and the message are chosen separately. The all flag sets the title, while a
        // null chatSession selects the "all conversations" message.
        title = if (all) {
            "Delete All Copilot Chat Conversations"
        } else {
            "Delete Current Copilot Chat Conversation"
        }

        setSize(350, 150)
        init()
    }


    override fun createCenterPanel(): JComponent {
        // The html wrapper lets the JLabel wrap its text. For a session named Draft the label
        // reads: Delete the current conversation "Draft"? This action can't be undone.
        return JLabel(
            "<html>" +
                "Delete ${
                    if (chatSession === null) {
                        "all conversations"
                    } else {
                        "the current conversation \"${chatSession.name.value}\""
                    }
                }? " +
                "This action can't be undone." +
                "</html>"
        )
    }

    override fun createActions(): Array<Action> {
        val deleteAction = okAction
        deleteAction.putValue(Action.NAME, "Delete")
        return arrayOf(deleteAction, cancelAction)
    }
}
