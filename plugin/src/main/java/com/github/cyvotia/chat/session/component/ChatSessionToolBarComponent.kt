/*
 * Lays out a toolbar row with an optional component on the left and a panel of action buttons on
 * the right. The actions are added in the order they are passed. Both parts sit inside an inner
 * panel, so the outer toolbar border wraps them together.
 */
package com.github.cyvotia.chat.session.component

import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.style.Style
import com.intellij.openapi.actionSystem.AnAction

import java.awt.BorderLayout
import java.awt.Component

import javax.swing.JPanel

class ChatSessionToolBarComponent(private var leftComponent: Component? = null, vararg actions: AnAction) :
    JPanel(BorderLayout()) {
    init {
        val toolbarActionSection =
            ActionButtonsPanel().apply {
                for (action in actions) {
                    addAction(action)
                }
                border = Style.Borders.toolBarActionButtonPanelBorder
            }

        add(
            JPanel(BorderLayout()).apply {
                add(toolbarActionSection, BorderLayout.EAST)
                // With a null leftComponent the west slot stays empty and the actions stay
                // right-aligned.
                leftComponent?.let { add(it, BorderLayout.WEST) }
            },
            BorderLayout.CENTER,
        )

        border = Style.Borders.toolBarBorder
    }
}
