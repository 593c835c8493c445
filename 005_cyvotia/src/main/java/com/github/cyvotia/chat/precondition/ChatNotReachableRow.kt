/*
 * Wraps the chat-not-reachable panel body in a precondition cell inside a row, and passes the
 * caller's init on so it can configure that cell.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.chat.precondition.ChatPreconditionsPanel.Companion.preconditionCell
import com.github.cyvotia.ui.component.Panel
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row

import javax.swing.JComponent

internal fun ChatPreconditionsPanel.chatNotReachableRow(init: Cell<out JComponent>.() -> Unit): Row.() -> Unit =
    {
        preconditionCell(Panel.panelBuilder(chatNotReachablePanelBuilder()), init)
    }
