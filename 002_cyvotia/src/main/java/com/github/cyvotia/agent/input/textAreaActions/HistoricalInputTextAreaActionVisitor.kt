package com.github.cyvotia.agent.input.textAreaActions

import com.github.cyvotia.chat.session.InputHistory
import com.github.cyvotia.chat.session.InputHistoryResult
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.text.JTextComponent

class HistoricalInputTextAreaActionVisitor(private val history: InputHistory) : InputTextAreaActionVisitor {
    override fun addActions(textArea: JTextComponent) {
        textArea.addAction(upAction(textArea), ActionType.UP)
        textArea.addAction(downAction(textArea), ActionType.DOWN)
    }

    // With the caret at the start, recalls an older input; otherwise moves the caret up,
    // jumping to the start when it is already on the first line.
    private fun upAction(textArea: JTextComponent) = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) {
            val defaultAction: Action by lazy { textArea.actionMap["caret-up"] }

            if (textArea.caretPosition == 0) {
                val result = history.older(textArea.text)
                if (result is InputHistoryResult.Success) {
                    textArea.text = result.input
                    // Leaving the caret at the start means the next Up press recalls an even older
                    // input instead of moving through the recalled text.
                    textArea.caretPosition = 0
                } else {
                    defaultAction.actionPerformed(e)
                }
            } else {
                val previousCaretPosition = textArea.caretPosition
                defaultAction.actionPerformed(e)
                // An unchanged caret means the default move had nowhere to go, so it was on the
                // first line. Jumping to 0 lets the next Up press reach the history.
                if (previousCaretPosition == textArea.caretPosition) {
                    textArea.caretPosition = 0
                }
            }
        }
    }

    // With the caret at the end, recalls a newer input; otherwise moves the caret down,
    // jumping to the end when it is already on the last line.
    private fun downAction(textArea: JTextComponent) = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) {
            val defaultAction: Action by lazy { textArea.actionMap["caret-down"] }

            // In an empty field the caret is at 0, which equals the length, so both Up and Down go
            // to the history.
            if (textArea.caretPosition == textArea.text.length) {
                when (val result = history.newer(textArea.text)) {
                    is InputHistoryResult.Success -> {
                        textArea.text = result.input
                        // With the caret at the end, the next Down press continues forward through
                        // the history.
                        textArea.caretPosition = textArea.text.length
                    }
                    is InputHistoryResult.EndOfHistory -> {
                        // Clearing the field puts the caret at 0, which is then also the end.
                        textArea.text = ""
                    }
                    is InputHistoryResult.NotAPreviousInput -> {
                        defaultAction.actionPerformed(e)
                    }
                }
            } else {
                val previousCaretPosition = textArea.caretPosition
                defaultAction.actionPerformed(e)
                if (previousCaretPosition == textArea.caretPosition) {
                    textArea.caretPosition = textArea.text.length
                }
            }
        }
    }

}
