package com.maddyhome.idea.vim

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** An action in IdeaVim's package, as the Esc of Vim's normal mode runs it (the test sends the key event). */
class VimTestEscapeAction : AnAction() {
    override fun actionPerformed(e: AnActionEvent) {}
}
