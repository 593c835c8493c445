/*
 * Modal rename prompt whose only content is a text field. The field is prefilled with the current
 * name, fully selected and focused, so the first keystroke replaces the name; OK is relabeled
 * Rename.
 */
package com.github.cyvotia.chat.session.component.dialog

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.util.setMinimumWidth

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JTextField

class RenameDialog(name: String = "") : DialogWrapper(true) {
    val textField = JTextField().also {
        it.text = name
        it.select(0, name.length)
    }

    init {
        title = "Rename Chat Conversation"
        textField.setMinimumWidth(500)
        myPreferredFocusedComponent = textField
        // init() comes after the title and focus setup because DialogWrapper builds the panel and
        // actions inside it.
        init()
    }

    override fun createCenterPanel(): JComponent = textField

    override fun createActions(): Array<Action> {
        val renameAction = okAction
        renameAction.putValue(Action.NAME, "Rename")
        return arrayOf(renameAction, cancelAction)
    }
}
