/*
 * Renders the chat icon in the gutter with a tooltip and runs the supplied callback when clicked.
 * As a data class, its equality comes from line and the onClick lambda, which GutterIconRenderer
 * requires to be defined.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.markup.GutterIconRenderer
import javax.swing.Icon

internal data class InlineChatGutterIconRenderer(
    private val line: Int,
    private val onClick: () -> Unit
) : GutterIconRenderer() {
    override fun getIcon(): Icon {
        return CopilotIcons.CopilotChatIcon
    }

    override fun getTooltipText(): String {
        return CopilotBundleEx.InlineChat.intentionText
    }

    /**
     * Each call builds a fresh action that only forwards to onClick.
     */
    override fun getClickAction(): AnAction {
        return object : AnAction() {
            override fun actionPerformed(e: AnActionEvent) {
                onClick()
            }
        }
    }
}
