package com.github.cyvotia.chat.inline

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.DocCommandGroupId
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Conditional Editor Action Handler.
 *
 * This class wraps an existing [EditorActionHandler] and, when a certain condition is met, dispatches the action
 * through the bound keystrokes instead of the wrapped handler.
 * The condition is determined by a predicate provided in the [ConditionalActionConfiguration].
 *
 * @property originalHandler The existing [EditorActionHandler] to wrap.
 * @property conditionalActionConfiguration Configuration for the conditional action.
 */
class ConditionalEditorActionHandler(
    private val originalHandler: EditorActionHandler,
    private val conditionalActionConfiguration: ConditionalActionConfiguration,
    private val log: Logger = GitHubLogger(ConditionalEditorActionHandler::class.java)
) : EditorActionHandler() {

    /**
     * executing blocks nested runs of execute and doExecute; checking blocks nested enabled
     * checks. Both are plain fields with no locking.
     */
    private var executing = false
    private var checking = false

    /**
     * Determines if the action is enabled for the given caret in the specified editor.
     *
     * This method overrides the `isEnabledForCaret` method from [EditorActionHandler].
     * It checks if the alternative handler is enabled for the given context,
     * and if so, it executes the action using the alternative handler and returns false.
     * Otherwise, it delegates the result to the original handler.
     *
     * @param editor The [Editor] instance where the action is being performed.
     * @param caret The [Caret] for which the action's enabled state is being checked.
     * @param dataContext The [DataContext] providing the context for the action. Can be null.
     * @return `true` if the action is enabled for the given caret, `false` otherwise.
     */
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
        // A nested enabled check made while one is running answers true at once, without
        // evaluating the predicate or dispatching again.
        if (checking) {
            return true
        }
        checking = true
        try {
            // When the predicate holds, dispatching the bound keystrokes is a side effect of this
            // check, and the wrapped handler is reported disabled.
            return if (alternativeHandlerIsEnabled(editor, caret, dataContext)) {
                // The dispatch result is ignored; false is returned whether or not any keystroke
                // ran.
                dispatchActionThroughAppropriateChannel(editor)
                false
            } else {
                originalHandler.isEnabled(editor, caret, dataContext)
            }
        } finally {
            // Reset in finally so an exception from the predicate or dispatch cannot leave later
            // checks always answering true.
            checking = false
        }
    }

    /**
     * Determines if the action is enabled for the given editor and data context.
     *
     * This method overrides the deprecated `isEnabled` method from [EditorActionHandler].
     * It checks if the alternative handler is enabled for the given context,
     * and if so, it executes the action using the alternative handler and returns false.
     * Otherwise, it delegates the result to the original handler.
     *
     * @param editor The [Editor] instance where the action is being performed.
     * @param dataContext The [DataContext] providing the context for the action. Can be null.
     * @return `true` if the action is enabled, `false` otherwise.
     */
    @Deprecated("Deprecated in Java")
    override fun isEnabled(editor: Editor, dataContext: DataContext?): Boolean {
        if (checking) {
            return true
        }
        checking = true
        try {
            // This path has no caret, so the predicate always receives null for it.
            return if (alternativeHandlerIsEnabled(editor, null, dataContext)) {
                dispatchActionThroughAppropriateChannel(editor)
                false
            } else {
                originalHandler.isEnabled(editor, null, dataContext)
            }
        } finally {
            checking = false
        }
    }

    private fun alternativeHandlerIsEnabled(editor: Editor, caret: Caret?, dataContext: DataContext?): Boolean {
        return conditionalActionConfiguration.predicate.shouldApply(
            editor, caret, dataContext ?: DataManager.getInstance().getDataContext(editor.contentComponent)
        )
    }

    private fun dispatchActionThroughAppropriateChannel(editor: Editor): Boolean {
        // With no executor for this editor, nothing is dispatched.
        val keyStrokeExecutor = conditionalActionConfiguration.keyStrokeExecutorProvider.keyStrokeExecutor(editor) ?: return false

        // Stops at the first keystroke the executor reports as executed; later ones are not tried.
        // An empty list dispatches nothing.
        return conditionalActionConfiguration.boundKeyStrokes.any { stroke ->
            keyStrokeExecutor.executeKeyStroke(stroke)
        }
    }

    /**
     * Executes the action with the given editor and data context.
     *
     * This method overrides the deprecated `execute` method from [EditorActionHandler].
     * It prevents re-entrant execution and delegates the execution to the original handler.
     *
     * @param editor The [Editor] instance where the action is being performed.
     *
     * @param dataContext The [DataContext] providing the context for the action. Can be null.
     */
    @Deprecated("Deprecated in Java")
    override fun execute(editor: Editor, dataContext: DataContext?) {
        // A nested call made while an execution is running is dropped silently.
        if (executing) return
        try {
            executing = true
            originalHandler.execute(editor, dataContext)
        } finally {
            // Cleared in finally so an exception from the wrapped handler does not block every
            // later execution.
            executing = false
        }
    }

    /**
     * Determines if the alternative handler is enabled for the given editor and data context.
     *
     * This method checks if the original handler is enabled for the provided context.
     *
     * @param editor The [Editor] instance where the action is being performed.
     * @param dataContext The [DataContext] providing the context for the action.
     * @return `true` if the alternative handler is enabled, `false` otherwise.
     */
    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    fun alternativeHandlerIsEnabled(editor: Editor?, dataContext: DataContext?): Boolean {
        // This overload consults only the wrapped handler; the predicate is not evaluated.
        return editor != null && originalHandler.isEnabled(editor, dataContext)
    }

    /**
     * Executes the action for the given caret in the editor.
     *
     * This method overrides the [doExecute] method from [EditorActionHandler].
     * It prevents re-entrant execution and delegates the execution to the original handler.
     *
     * @param editor The [Editor] instance where the action is being performed.
     * @param caret The [Caret] for which the action is being performed.
     * @param dataContext The [DataContext] providing the context for the action. Can be null.
     */
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        // Shares the executing flag with execute, so while either entry point runs, a nested call
        // to the other is skipped too.
        if (executing) return
        try {
            executing = true
            originalHandler.execute(editor, caret, dataContext)
        } finally {
            executing = false
        }
    }

    /**
     * Determines whether the action should be executed in a command.
     *
     * This method overrides the [executeInCommand] method from [EditorActionHandler]
     * and delegates the decision to the original handler.
     *
     * @param editor The [Editor] instance where the action is being performed.
     * @param dataContext The [DataContext] providing the context for the action. Can be null.
     * @return `true` if the action should be executed in a command, `false` otherwise.
     */
    override fun executeInCommand(editor: Editor, dataContext: DataContext): Boolean {
        // Delegated so that command wrapping, caret handling and undo grouping stay the same as
        // for the wrapped handler.
        return originalHandler.executeInCommand(editor, dataContext)
    }

    /**
     * Determines whether the action should be run for all carets.
     *
     * This method overrides the [runForAllCarets] method from [EditorActionHandler]
     * and delegates the decision to the original handler.
     *
     * @return `true` if the action should be run for all carets, `false` otherwise.
     */
    override fun runForAllCarets(): Boolean {
        return originalHandler.runForAllCarets()
    }

    /**
     * Retrieves the command group ID for the given editor.
     *
     * This method overrides the [getCommandGroupId] method from [EditorActionHandler]
     * and delegates the decision to the original handler.
     *
     * @param editor The [Editor] instance where the action is being performed.
     * @return The [DocCommandGroupId] for the command group of the editor.
     */
    override fun getCommandGroupId(editor: Editor): DocCommandGroupId? {
        return originalHandler.getCommandGroupId(editor)
    }
}
