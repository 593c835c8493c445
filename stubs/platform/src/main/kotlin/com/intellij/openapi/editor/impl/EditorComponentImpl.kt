package com.intellij.openapi.editor.impl
// Stand-in for the IntelliJ Platform's EditorComponentImpl: a plain Swing text area of the host editor, not the real platform.
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JTextArea

open class EditorComponentImpl internal constructor(val editor: EditorImpl) : JTextArea(), com.intellij.openapi.actionSystem.DataProvider {
    /** Keys bound in the keymap (Tab, Esc, Enter, the inline completion keys, plugin shortcuts) run their actions first. */
    override fun processKeyBinding(ks: javax.swing.KeyStroke, e: java.awt.event.KeyEvent, condition: Int, pressed: Boolean): Boolean {
        if (condition == WHEN_FOCUSED && pressed && !e.isConsumed &&
            com.intellij.openapi.editor.actionSystem.HostEditorActions.dispatchKey(editor, ks, e)) {
            e.consume()
            return true
        }
        return super.processKeyBinding(ks, e, condition, pressed)
    }

    /** With IdeaVim on, an editor in normal mode takes no typed text: `i` enters insert mode. */
    override fun processKeyEvent(e: java.awt.event.KeyEvent) {
        if (e.id == java.awt.event.KeyEvent.KEY_TYPED && com.maddyhome.idea.vim.VimPlugin.isEnabled() &&
            !com.maddyhome.idea.vim.helper.CommandStateHelper.inInsertMode(editor)) {
            if (e.keyChar == 'i') com.maddyhome.idea.vim.helper.CommandStateHelper.setInsertMode(editor, true)
            e.consume()
            return
        }
        super.processKeyEvent(e)
    }

    override fun getData(dataId: String): Any? = when (dataId) {
        com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR.name, com.intellij.openapi.actionSystem.CommonDataKeys.HOST_EDITOR.name,
        com.intellij.openapi.actionSystem.CommonDataKeys.EDITOR_EVEN_IF_INACTIVE.name -> editor
        com.intellij.openapi.actionSystem.CommonDataKeys.CARET.name -> editor.caretModel.primaryCaret
        com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT.name -> editor.project
        com.intellij.openapi.actionSystem.CommonDataKeys.VIRTUAL_FILE.name -> editor.virtualFile
        com.intellij.openapi.actionSystem.CommonDataKeys.VIRTUAL_FILE_ARRAY.name -> editor.virtualFile?.let { arrayOf(it) }
        else -> null
    }

    override fun paintComponent(g: Graphics) {
        editor.paintBackgroundHighlighters(g as Graphics2D)
        super.paintComponent(g)
        editor.paintInlays(g)
    }
}
