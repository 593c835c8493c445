// Stand-in for the IntelliJ Platform's EditorActionHandler: a plain host implementation, not the real platform.
package com.intellij.openapi.editor.actionSystem

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

/**
 * What an editor action does in an editor. Handlers of one action id form a chain (EditorActionManager): a handler
 * registered with `<editorActionHandler action="ID" implementationClass="..."/>` gets the previous one in its constructor.
 */
abstract class EditorActionHandler protected constructor(private val runForEachCaret: Boolean) {
    protected constructor() : this(false)

    /** Whether the action can run at [caret]; by default it can. */
    protected open fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean = true

    /** Runs the action; [caret] null means "not for a particular caret". */
    protected open fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {}

    fun isEnabled(editor: Editor, caret: Caret?, dataContext: DataContext?): Boolean =
        isEnabledForCaret(editor, caret ?: editor.caretModel.primaryCaret, dataContext ?: contextOf(editor))

    @Deprecated("use isEnabled(editor, caret, dataContext)")
    open fun isEnabled(editor: Editor, dataContext: DataContext?): Boolean = isEnabled(editor, null, dataContext)

    fun execute(editor: Editor, contextCaret: Caret?, dataContext: DataContext?) {
        if (runForAllCarets() && contextCaret == null) {
            editor.caretModel.runForEachCaret { c -> doExecute(editor, c, dataContext) }
        } else {
            doExecute(editor, contextCaret, dataContext)
        }
    }

    @Deprecated("use execute(editor, caret, dataContext)")
    open fun execute(editor: Editor, dataContext: DataContext?) = execute(editor, null, dataContext)

    /** Whether EditorAction runs this handler inside a command. */
    open fun executeInCommand(editor: Editor, dataContext: DataContext): Boolean = true

    open fun runForAllCarets(): Boolean = runForEachCaret

    open fun getCommandGroupId(editor: Editor): DocCommandGroupId? = null

    companion object {
        @JvmStatic
        fun contextOf(editor: Editor): DataContext = try { DataManager.getInstance().getDataContext(editor.contentComponent) } catch (e: Throwable) { DataContext.EMPTY_CONTEXT }
    }
}
