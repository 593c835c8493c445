// Stand-in helper of the plain IntelliJ Platform host (not the real platform): the editor's own actions (EditorEscape,
// EditorTab, EditorEnter, Alt+Enter's context actions), IdeaVim's Esc, the inline completion actions, their keys, and the key dispatch of the host editor.
package com.intellij.openapi.editor.actionSystem

import com.intellij.codeInsight.inline.completion.CallInlineCompletionAction
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.codeInsight.inline.completion.InsertInlineCompletionAction
import com.intellij.codeInsight.inline.completion.InsertInlineCompletionLineAction
import com.intellij.codeInsight.inline.completion.InsertInlineCompletionWordAction
import com.intellij.codeInsight.inline.completion.SwitchInlineCompletionVariantAction
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.keymap.KeymapManager
import java.awt.event.KeyEvent
import javax.swing.KeyStroke

object HostEditorActions {
    private val LOG = Logger.getInstance(HostEditorActions::class.java)

    /** Esc: hides a shown inline suggestion, else drops the selection. */
    class EscapeAction : EditorAction(EscapeHandler()) {
        override val defaultActionId: String get() = IdeActions.ACTION_EDITOR_ESCAPE
        init { templatePresentation.text = "Escape" }
    }

    private class EscapeHandler : EditorActionHandler() {
        /**
         * The platform's Escape is also enabled when there is more than one caret and reduces them
         * to one; this handler keeps every caret and only hides the inline suggestion or drops the
         * selection.
         */
        override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean =
            InlineCompletion.getHandlerOrNull(editor)?.isShowing == true || editor.selectionModel.hasSelection()
        override fun executeInCommand(editor: Editor, dataContext: DataContext): Boolean = false
        override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
            val h = InlineCompletion.getHandlerOrNull(editor)
            if (h != null && h.isShowing) h.hide(InlineCompletionEventType.FinishType.ESCAPE_PRESSED)
            else editor.selectionModel.removeSelection()
        }
    }

    /** Alt+Enter: the intentions available at the caret, in a menu there with the first one selected (Up/Down/Enter); the chosen one runs. */
    class ShowIntentionsAction : com.intellij.openapi.actionSystem.AnAction("Show Context Actions") {
        override fun update(e: com.intellij.openapi.actionSystem.AnActionEvent) {
            e.presentation.isEnabled = e.project != null && e.getData(com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR) != null
        }

        override fun actionPerformed(e: com.intellij.openapi.actionSystem.AnActionEvent) {
            val project = e.project ?: return
            val editor = e.getData(com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR) ?: return
            val file = com.intellij.psi.PsiDocumentManager.getInstance(project).getPsiFile(editor.document)
            // Only the intentions registered with IntentionManager are offered here, whereas the
            // platform's Alt+Enter also lists the quick fixes of problems highlighted at the
            // caret.
            val available = com.intellij.codeInsight.intention.IntentionManager.getInstance().availableIntentions
                .filter { runCatching { it.isAvailable(project, editor, file) }.getOrDefault(false) }
            val menu = javax.swing.JPopupMenu()
            if (available.isEmpty()) menu.add(javax.swing.JMenuItem("No context actions")).isEnabled = false
            for (intention in available) menu.add(javax.swing.JMenuItem(intention.getText(), (intention as? com.intellij.openapi.util.Iconable)?.getIcon(0))).addActionListener {
                val run = Runnable { intention.invoke(project, editor, file) }
                if (intention.startInWriteAction()) com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(project, run) else run.run()
            }
            val at = editor.logicalPositionToXY(editor.caretModel.logicalPosition)
            menu.show(editor.contentComponent, at.x, at.y + editor.lineHeight)
            javax.swing.MenuSelectionManager.defaultManager().selectedPath = arrayOf(menu, menu.getComponent(0) as javax.swing.MenuElement)
        }
    }

    /** Tab / Enter: the base handler is disabled, so the text component types the key itself unless a handler above takes it. */
    class TypingKeyAction(private val id: String) : EditorAction(PassHandler()) {
        override val defaultActionId: String get() = id
        init { templatePresentation.text = id }
    }

    private class PassHandler : EditorActionHandler() {
        /**
         * Always disabled, unlike the platform's Tab and Enter handlers, which insert the tab or
         * the line break themselves.
         */
        override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean = false
    }

    /** Registers the actions and their keys ($default keymap); called by the action manager on start. */
    @JvmStatic
    fun registerAll(am: ActionManager) {
        val keys = listOf(
            IdeActions.ACTION_EDITOR_ESCAPE to "ESCAPE",
            IdeActions.ACTION_EDITOR_TAB to "TAB",
            IdeActions.ACTION_EDITOR_ENTER to "ENTER",
            IdeActions.ACTION_SHOW_INTENTION_ACTIONS to "alt ENTER",
            com.maddyhome.idea.vim.action.VimShortcutKeyAction.ID to "ESCAPE",
            InsertInlineCompletionAction.ID to "TAB",
            CallInlineCompletionAction.ID to "alt BACK_SLASH",
            SwitchInlineCompletionVariantAction.Next.ID to "alt CLOSE_BRACKET",
            SwitchInlineCompletionVariantAction.Prev.ID to "alt OPEN_BRACKET",
            InsertInlineCompletionWordAction.ID to "ctrl RIGHT",
            InsertInlineCompletionLineAction.ID to "ctrl alt RIGHT",
        )
        try {
            am.registerAction(IdeActions.ACTION_EDITOR_ESCAPE, EscapeAction())
            am.registerAction(IdeActions.ACTION_EDITOR_TAB, TypingKeyAction(IdeActions.ACTION_EDITOR_TAB))
            am.registerAction(IdeActions.ACTION_EDITOR_ENTER, TypingKeyAction(IdeActions.ACTION_EDITOR_ENTER))
            am.registerAction(IdeActions.ACTION_SHOW_INTENTION_ACTIONS, ShowIntentionsAction())
            am.registerAction(com.maddyhome.idea.vim.action.VimShortcutKeyAction.ID, com.maddyhome.idea.vim.action.VimShortcutKeyAction())
            am.registerAction(InsertInlineCompletionAction.ID, InsertInlineCompletionAction())
            am.registerAction(CallInlineCompletionAction.ID, CallInlineCompletionAction())
            am.registerAction(SwitchInlineCompletionVariantAction.Next.ID, SwitchInlineCompletionVariantAction.Next())
            am.registerAction(SwitchInlineCompletionVariantAction.Prev.ID, SwitchInlineCompletionVariantAction.Prev())
            am.registerAction(InsertInlineCompletionWordAction.ID, InsertInlineCompletionWordAction())
            am.registerAction(InsertInlineCompletionLineAction.ID, InsertInlineCompletionLineAction())
            val keymap = KeymapManager.getInstance().activeKeymap
            for ((id, key) in keys) KeyStroke.getKeyStroke(key)?.let { keymap.addShortcut(id, KeyboardShortcut(it, null)) }
        } catch (e: Throwable) {
            LOG.warn("Cannot register the editor actions", e)
        }
    }

    /**
     * A key pressed in the host editor: performs the first enabled action bound to [stroke] in the keymap (plugin actions
     * first, the editor's own EditorEscape / EditorTab / EditorEnter last). True when one ran (the key is consumed).
     */
    @JvmStatic
    fun dispatchKey(editor: Editor, stroke: KeyStroke, event: KeyEvent): Boolean {
        if (event.id != KeyEvent.KEY_PRESSED) return false
        val am = ActionManager.getInstanceOrNull() ?: return false
        val ids = try { KeymapManager.getInstance().activeKeymap.getActionIds(stroke) } catch (e: Throwable) { return false }
        if (ids.isEmpty()) return false
        val ordered = ordered(ids)
        val context = DataManager.getInstance().getDataContext(editor.contentComponent)
        for (id in ordered) {
            val action = am.getAction(id) ?: continue
            val result = try { ActionUtil.invokeAction(action, context, ActionPlaces.KEYBOARD_SHORTCUT, event) } catch (e: Throwable) {
                LOG.warn("Action $id failed", e); continue
            }
            if (result.isPerformed) return true
        }
        return false
    }

    /** The actions of one key in the order they are tried: plugin actions, the inline completion actions, the editor's own. */
    @JvmStatic
    fun ordered(ids: Array<String>): List<String> = ids.sortedBy { if (it.startsWith("Editor")) 2 else if (it in PLATFORM_IDS) 1 else 0 }

    private val PLATFORM_IDS = setOf(
        InsertInlineCompletionAction.ID, CallInlineCompletionAction.ID, SwitchInlineCompletionVariantAction.Next.ID,
        SwitchInlineCompletionVariantAction.Prev.ID, InsertInlineCompletionWordAction.ID, InsertInlineCompletionLineAction.ID,
    )
}
