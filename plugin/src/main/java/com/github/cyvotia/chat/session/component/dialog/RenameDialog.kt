/*
 * Prompts for a new chat conversation name in a single text field, with the OK button relabelled
 * Rename. textField is public, so its text can be read once the dialog closes.
 */
package com.github.cyvotia.chat.session.component.dialog

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.util.setMinimumWidth

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JTextField

class RenameDialog(
    name: String = ""
) : DialogWrapper(true) {
    val textField: JTextField = JTextField()

    init {
        title = "Rename Chat Conversation"
        textField.text = name
        // Selecting the whole prefilled name means the first keystroke replaces it.
        textField.select(0, name.length)
        textField.setMinimumWidth(500)
        // The field gets focus when the dialog opens.
        myPreferredFocusedComponent = textField
        // init() must come after the field is set up, since it builds the panel from
        // createCenterPanel.
        init()
    }

    override fun createCenterPanel(): JComponent {
        return textField
    }

    override fun createActions(): Array<Action> {
        val renameAction = getOKAction().apply {
            putValue(Action.NAME, "Rename")
        }

        return arrayOf(renameAction, getCancelAction())
    }
}
