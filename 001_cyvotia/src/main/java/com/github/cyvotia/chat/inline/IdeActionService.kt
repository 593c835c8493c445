/*
 * Provides one fixed list of IDE action ids for the inline chat, some tagged with an ActionScope.
 * Entries with no scope rely on IdeAction's default argument. The list is built on the first read
 * of ideActions and kept in a private field, so every later read returns the same list instance.
 * Some ids appear more than once and the list keeps each entry. For example,
 * EditorUnindentSelection is listed once with INLINE_CHAT_OPENED and once without a scope.
 */
package com.github.cyvotia.chat.inline

/**
 * IdeActionService returns the list of IDE action ids, each with its action scope, used by the inline chat.
 */
object IdeActionService {

    /**
     * This stays null until ideActions is first read.
     */
    private var _ideActions: List<IdeAction>? = null
    val ideActions: List<IdeAction>
        get() {
            if (_ideActions == null) {
                _ideActions = ideActionIds()
            }
            // The non-null assertion holds because the branch above has just filled the field
            // whenever it was null.
            return _ideActions!!
        }

    /**
     * Order is kept as written. "\$SelectAll" escapes Kotlin string templating, so the id is the
     * literal text starting with a dollar sign.
     */
    private fun ideActionIds(): List<IdeAction> = listOf(
        IdeAction("EditorBackSpace"),
        IdeAction("EditorDelete"),
        IdeAction("EditorCut", ActionScope.INLINE_CHAT_FOCUSED),
        IdeAction("EditorCopy", ActionScope.INLINE_CHAT_FOCUSED),
        IdeAction("EditorPaste", ActionScope.INLINE_CHAT_FOCUSED),
        IdeAction("EditorEscape", ActionScope.INLINE_CHAT_OPENED),
        IdeAction("EditorEnter"),
        IdeAction("EditorUnindentSelection", ActionScope.INLINE_CHAT_OPENED),
        IdeAction("EditorTab", ActionScope.INLINE_CHAT_OPENED),
        IdeAction("EditorDeleteLine"),
        IdeAction("EditorDeleteToWordStart"),
        IdeAction("EditorDeleteToWordEnd"),
        IdeAction("EditorLeft"),
        IdeAction("EditorRight"),
        IdeAction("EditorUp"),
        IdeAction("EditorDown"),
        IdeAction("EditorStartNewLine"),
        IdeAction("EditorIndentSelection"),
        IdeAction("EditorUnindentSelection"),
        IdeAction("EditorDownWithSelection"),
        IdeAction("EditorUpWithSelection"),
        IdeAction("EditorLeftWithSelection"),
        IdeAction("EditorRightWithSelection"),
        IdeAction("EditorBackwardParagraphWithSelection"),
        IdeAction("EditorForwardParagraphWithSelection"),
        IdeAction("EditorPageDownWithSelection"),
        IdeAction("EditorPageUpWithSelection"),
        IdeAction("EditorLineStartWithSelection"),
        IdeAction("EditorLineEndWithSelection"),
        IdeAction("EditorPageDown"),
        IdeAction("EditorPageUp"),
        IdeAction("EditorLineStart"),
        IdeAction("EditorLineEnd"),
        IdeAction("EditorSelectWord"),
        IdeAction("EditorForwardParagraph"),
        IdeAction("EditorBackwardParagraph"),
        IdeAction("\$SelectAll", ActionScope.INLINE_CHAT_FOCUSED),
        IdeAction("EditorNextWordWithSelection"),
        IdeAction("EditorPreviousWordWithSelection"),
        IdeAction("EditorNextWord"),
        IdeAction("EditorPreviousWord"),
        IdeAction("MoveLineDown"),
        IdeAction("MoveLineUp"),
        IdeAction("MoveStatementUp"),
        IdeAction("MoveStatementDown"),
        IdeAction("EditorPreviousWord"),
        IdeAction("EditorNextWord"),
        IdeAction("EditorDeleteLine")
    )
}
