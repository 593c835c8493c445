// Stand-in for the IntelliJ Platform's EditorAction: a plain host implementation, not the real platform.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor

/**
 * An action that runs its handler in the editor of the context. The handler is the chain EditorActionManager keeps for the
 * action's id (its registered id, else [defaultActionId]); the constructor's handler is the first link of that chain.
 */
open class EditorAction protected constructor(private val defaultHandler: EditorActionHandler) : AnAction() {
    /** The id whose handler chain is used when the action is not registered under an id of its own. */
    protected open val defaultActionId: String? get() = null

    val handler: EditorActionHandler
        get() {
            val id = (try { ActionManager.getInstanceOrNull()?.getId(this) } catch (e: Throwable) { null }) ?: defaultActionId
                ?: return defaultHandler
            return EditorActionManager.getInstance().handlerChain(id, defaultHandler)
        }

    fun setupHandler(newHandler: EditorActionHandler): EditorActionHandler {
        val id = ActionManager.getInstanceOrNull()?.getId(this) ?: defaultActionId ?: return defaultHandler
        return EditorActionManager.getInstance().setActionHandler(id, newHandler)
    }

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        val editor = editorOf(e.dataContext)
        e.presentation.isEnabled = editor != null && handler.isEnabled(editor, null, e.dataContext)
    }

    override fun actionPerformed(e: AnActionEvent) {
        val editor = editorOf(e.dataContext) ?: return
        actionPerformed(editor, e.dataContext)
    }

    fun actionPerformed(editor: Editor, dataContext: DataContext) {
        val h = handler
        if (!h.executeInCommand(editor, dataContext)) { h.execute(editor, null, dataContext); return }
        val app = ApplicationManager.getApplicationOrNull()
        CommandProcessor.getInstance().executeCommand(editor.project, Runnable {
            if (app != null && editor.document.isWritable) app.runWriteAction(Runnable { h.execute(editor, null, dataContext) })
            else h.execute(editor, null, dataContext)
        }, templatePresentation.text, h.getCommandGroupId(editor))
    }

    protected open fun editorOf(dataContext: DataContext): Editor? = CommonDataKeys.EDITOR.getData(dataContext)
}
