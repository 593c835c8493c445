/*
 * At construction, hooks a fixed list of built-in editor action ids so that each consults a shared
 * predicate before it is enabled. For every id, it reads the keyboard shortcuts from the active
 * keymap and gathers their key strokes. It then installs a ConditionalEditorActionHandler around
 * the current handler through the EditorActionManager extension below. All wrapped actions share
 * the same predicate and executor provider; only their key-stroke lists differ.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.editor.actionSystem.EditorActionManager
import com.intellij.openapi.keymap.KeymapManager
import javax.swing.KeyStroke

class IdeEditorActionRouter(
    private val predicate: ConditionalEditorActionPredicate,
    private val keyStrokeExecutorProvider: KeyStrokeExecutorProvider,
    private val log: Logger = GitHubLogger(IdeEditorActionRouter::class.java)
) {
    /**
     * An id with no keyboard shortcut is still wrapped, with an empty key-stroke list. While the
     * predicate holds, that action is disabled and nothing is forwarded.
     */
    private val editorActions = listOf(
        // region basicEditorActions
        "EditorCut",
        "EditorCopy",
        "EditorPaste",
        "EditorPasteSimple",
        "EditorDelete",
        "EditorDeleteToWordStart",
        "EditorDeleteToWordEnd",
        "EditorDeleteLine",
        "EditorEnter",
        "EditorEscape",
        "EditorStartNewLine",
        "EditorSplitLine",
        "EditorTextStart",
        "EditorTextEnd",
        "EditorForwardParagraph",
        "EditorBackwardParagraph",
        "EditorForwardParagraphWithSelection",
        "EditorBackwardParagraphWithSelection",
        "EditorTextStartWithSelection",
        "EditorTextEndWithSelection",
        "EditorLineStart",
        "EditorLineEnd",
        "EditorLineStartWithSelection",
        "EditorLineEndWithSelection",
        "EditorSelectWord",
        "EditorUnSelectWord",
        "EditorBackSpace",
        "EditorLeftWithSelection",
        "EditorRightWithSelection",
        "EditorUpWithSelection",
        "EditorDownWithSelection",
        "EditorSwapSelectionBoundaries",
        "EditorUp",
        "EditorLeft",
        "EditorDown",
        "EditorRight",
        "EditorPageUp",
        "EditorPageDown",
        "EditorPageUpWithSelection",
        "EditorPageDownWithSelection",
        "EditorNextWord",
        "EditorPreviousWord",
        "EditorNextWordWithSelection",
        "EditorPreviousWordWithSelection",
        "EditorTab",
        "EditorIndentSelection",
        "EditorUnindentSelection",
        "EditorJoinLines",
        "EditorCompleteStatement",
        "EditorToggleUseSoftWraps",
        "EditorAddOrRemoveCaret",
        "EditorCreateRectangularSelection",
        "EditorAddRectangularSelectionOnMouseDrag",
        "EditorCreateRectangularSelectionOnMouseDrag",
        "EditorCloneCaretBelow",
        "EditorCloneCaretAbove",
        "EditorAddCaretPerSelectedLine",
        "EditorToggleStickySelection",
        "EditorToggleInsertState",
        "EditorToggleCase",
        "EditorTranspose",
        "ParameterInfo",
        "NextParameter",
        "PrevParameter",
        "NextTemplateVariable",
        "PreviousTemplateVariable",
        "ReformatCode",
        "AutoIndentLines",
        "EditorDuplicate",
        "EditorDuplicateLines",
        "EditorSortLines",
        "EditorReverseLines",
        // endregion
    )

    init {
        editorActions.forEach { action ->
            val keyStrokes = mutableListOf<KeyStroke>()
            // The active keymap is read once, at construction. Mouse and other non-keyboard
            // shortcuts are filtered out.
            KeymapManager.getInstance().activeKeymap.getShortcuts(action)
                .filterIsInstance<KeyboardShortcut>()
                .forEach { keyboardShortcut ->
                    keyStrokes.add(keyboardShortcut.firstKeyStroke)
                    // Both strokes of a two-stroke shortcut become separate entries. For example,
                    // one single-stroke shortcut plus one two-stroke shortcut gives three key
                    // strokes.
                    keyboardShortcut.secondKeyStroke?.let { keyStrokes.add(it) }
                    log.debug("Registered action $action with keyStrokes ${keyboardShortcut.firstKeyStroke} and ${keyboardShortcut.secondKeyStroke ?: "null"}")
                }

            // Each action gets its own configuration, so its wrapper forwards only the strokes
            // bound to that action.
            val conditionalActionConfiguration =
                ConditionalActionConfiguration(predicate, keyStrokeExecutorProvider, keyStrokes)
            EditorActionManager.getInstance()
                .replaceWithConditionalAction(action, conditionalActionConfiguration)
        }
    }
}

/**
 * Swaps the handler registered for actionId for a wrapper that delegates to it.
 */
fun EditorActionManager.replaceWithConditionalAction(
    actionId: String,
    conditionalActionConfiguration: ConditionalActionConfiguration,
    log: Logger = GitHubLogger(EditorActionManager::class.java)
) {
    // A null handler leaves the action untouched. A ClassCastException is logged and swallowed, so
    // one failing id does not stop the router's loop over the remaining ids.
    try {
        getActionHandler(actionId)
            ?.let { ConditionalEditorActionHandler(it, conditionalActionConfiguration) }
            ?.let { setActionHandler(actionId, it) }
    } catch (e: ClassCastException) {
        log.warn("Failed to add condition to action $actionId")
    }
}
