// Stand-in for the IntelliJ Platform's TypedAction: a plain host implementation, not the real platform.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor

/**
 * Typing a character. The host's editor lets Swing type (its document filter sends the edit to the Document); a handler
 * set here ([setupHandler]) is asked first by [actionPerformed] for callers that type programmatically.
 */
class TypedAction internal constructor() {
    private val default = TypedActionHandler { editor, c, _ ->
        val doc = editor.document
        val run = Runnable {
            val sel = editor.selectionModel
            val start = if (sel.hasSelection()) sel.selectionStart else editor.caretModel.offset
            val end = if (sel.hasSelection()) sel.selectionEnd else start
            doc.replaceString(start, end, c.toString())
            editor.caretModel.moveToOffset(start + 1)
        }
        val app = ApplicationManager.getApplicationOrNull()
        CommandProcessor.getInstance().executeCommand(editor.project, Runnable { if (app != null) app.runWriteAction(run) else run.run() }, "Typing", null)
    }
    @Volatile var handler: TypedActionHandler = default
        private set
    @Volatile var rawHandler: TypedActionHandler = default
        private set

    fun setupHandler(handler: TypedActionHandler): TypedActionHandler { val old = this.handler; this.handler = handler; return old }
    fun setupRawHandler(handler: TypedActionHandler): TypedActionHandler { val old = rawHandler; rawHandler = handler; return old }

    fun actionPerformed(editor: Editor, charTyped: Char, dataContext: DataContext) = handler.execute(editor, charTyped, dataContext)

    companion object {
        private val theInstance by lazy { TypedAction() }
        @JvmStatic fun getInstance(): TypedAction = theInstance
    }
}
