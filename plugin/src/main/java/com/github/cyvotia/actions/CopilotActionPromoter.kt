/*
 * When keys are shared with IdeaVim, the plugin's own actions go first while the editor shows a
 * suggestion (Tab, Escape, Alt+] ...), so IdeaVim does not swallow them; otherwise the order stays.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.editor.CopilotEditorManager
import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext

class CopilotActionPromoter : ActionPromoter {
    override fun promote(actions: List<AnAction>, context: DataContext): List<AnAction>? {
        if (actions.none { isIdeaVimAction(it) }) return null
        val editor = context.getData(CommonDataKeys.EDITOR) ?: return null
        if (!CopilotEditorManager.getInstance().hasCompletionInlays(editor)) return null
        val own = actions.filter { isCopilotAction(it) }
        if (own.isEmpty()) return null
        return own + actions.filterNot { isCopilotAction(it) }
    }

    companion object {
        private const val IDEAVIM_PACKAGE = "com.maddyhome.idea.vim."
        private const val OWN_PACKAGE = "com.github.cyvotia."

        @JvmStatic
        fun isIdeaVimAction(action: AnAction): Boolean = action.javaClass.name.startsWith(IDEAVIM_PACKAGE)

        private fun isCopilotAction(action: AnAction): Boolean = action.javaClass.name.startsWith(OWN_PACKAGE)
    }
}
