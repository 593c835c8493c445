/*
 * Renders the inline chat gutter icon with a fixed icon and tooltip, plus a click action that only
 * invokes the onClick callback supplied by whoever creates it.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.markup.GutterIconRenderer
import javax.swing.Icon

/**
 * As a data class, equality compares both line and the onClick lambda instance.
 */
internal data class InlineChatGutterIconRenderer(private val line: Int, private val onClick: () -> Unit) : GutterIconRenderer() {
  override fun getIcon(): Icon = CopilotIcons.CopilotChatIcon

  override fun getTooltipText() = CopilotBundleEx.InlineChat.intentionText

  override fun getClickAction() = object : AnAction() {
    override fun actionPerformed(e: AnActionEvent) = onClick()
  }
}
