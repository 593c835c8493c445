// Stand-in for the IdeaVim plugin's VimShortcutKeyAction: a plain host implementation, not the real IdeaVim.
package com.maddyhome.idea.vim.action

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.editor.EditorKind
import com.maddyhome.idea.vim.VimPlugin
import com.maddyhome.idea.vim.helper.CommandStateHelper

/** The keys IdeaVim takes from the editor; here Esc, which returns the editor to normal mode. Enabled while Vim is on, in the editor of a file in the editor area (not a viewer such as a diff inside another component), and the key goes to the editor itself (not to a component in one of its inlays). */
class VimShortcutKeyAction : AnAction("Vim Shortcut") {
    override fun update(e: AnActionEvent) {
        val editor = e.getData(CommonDataKeys.EDITOR)
        e.presentation.isEnabled = VimPlugin.isEnabled() && editor != null && editor.editorKind == EditorKind.MAIN_EDITOR &&
            e.getData(LangDataKeys.CONTEXT_COMPONENT) === editor.contentComponent
    }

    override fun actionPerformed(e: AnActionEvent) {
        CommandStateHelper.setInsertMode(e.getData(CommonDataKeys.EDITOR) ?: return, false)
    }

    companion object {
        const val ID = "VimShortcutKeyAction"
    }
}
