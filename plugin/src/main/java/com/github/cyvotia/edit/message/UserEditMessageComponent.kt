/*
 * Renders a user's message in the edit conversation as a focusable panel filled with the
 * user-message background, and a click moves keyboard focus to it. When the message has restorable
 * files, the inherited action panels are replaced. The first becomes a button panel holding a
 * RestoreAction for this message, and the second becomes an empty panel.
 */
package com.github.cyvotia.edit.message

import com.github.cyvotia.edit.conversation.ConversationService
import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JPanel

class UserEditMessageComponent(
    editMessage: EditMessage,
    conversationService: ConversationService,
    project: Project
) : EditMessageComponent(editMessage, conversationService, project) {

    private val mouseListener = object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent?) {
            // Take keyboard focus when the component is clicked
            e?.component?.requestFocusInWindow()
        }
    }

    init {
        isOpaque = true
        background = Style.Colors.Message.UserMessageBackground
        isFocusable = true
        addMouseListener(mouseListener)

        // Replace the action panels with the restore action if there are files to restore
        if (editMessage.hasRestorableFiles()) {
            // The RestoreAction receives this component, so it can reach the project and
            // conversation service when it runs.
            val actionButtonsPanel = ActionButtonsPanel(listOf(RestoreAction(editMessage, this)))
            replaceActionPanels(actionButtonsPanel, JPanel())
        }
    }

    /**
     * Fills the whole bounds on a copy of the graphics context. The copy is disposed in finally,
     * so the caller's context keeps its settings.
     */
    override fun paintComponent(g: Graphics) {
        val g2d = g.create() as Graphics2D
        try {
            g2d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            )
            g2d.color = Style.Colors.Message.UserMessageBackground
            g2d.fillRect(0, 0, width, height)
        } finally {
            g2d.dispose()
        }
    }
}
