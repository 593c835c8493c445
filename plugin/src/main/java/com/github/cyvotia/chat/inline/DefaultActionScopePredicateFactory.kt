/*
 * Turns an ActionScope into a ConditionalEditorActionPredicate that checks the editor's inline
 * chat through InlineChatService. Each call builds all four predicates as fresh objects and
 * returns the one the when selects. The when covers every enum value, so a new ActionScope must
 * get a branch here. Every predicate except ALWAYS answers false for a null editor or one without
 * an inline chat. None of them reads the caret or the data context.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.ui.component.isChildFocused
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

class DefaultActionScopePredicateFactory(
    private val inlineChatService: InlineChatService
) : PredicateFactory {
    override fun predicate(scope: ActionScope): ConditionalEditorActionPredicate {
        /**
         * Applies when the input component of the editor's inline chat is focused.
         */
        val inlineChatInputFocusedActionPredicate = object : ConditionalEditorActionPredicate {
            override fun shouldApply(editor: Editor?, caret: Caret?, context: DataContext): Boolean {
                // Each step in the chain is null-aware, so a missing chat, input panel or input
                // component yields false instead of throwing.
                return editor?.let { inlineChatService.getInlineChat(it) }
                    ?.chatInputPanel
                    ?.inputComponent
                    ?.hasFocus() ?: false
            }
        }

        /**
         * Applies when any part of the editor's inline chat window is focused,
         * not just the input component.
         */
        val inlineChatWindowFocusActionPredicate = object : ConditionalEditorActionPredicate {
            override fun shouldApply(editor: Editor?, caret: Caret?, context: DataContext): Boolean {
                return editor?.let { inlineChatService.getInlineChat(it) }
                    ?.let { isChildFocused(it) }
                    ?: false
            }
        }

        /**
         * Applies when there's an inline chat window present for the given editor.
         */
        val inlineChatWindowOpenActionPredicate = object : ConditionalEditorActionPredicate {
            override fun shouldApply(editor: Editor?, caret: Caret?, context: DataContext): Boolean {
                // Only presence matters, so an open chat that lacks focus still applies.
                return editor?.let {
                    inlineChatService.getInlineChat(it) != null
                } ?: false
            }
        }

        val alwaysApplyPredicate = object : ConditionalEditorActionPredicate {
            // Ignores every argument, including a null editor.
            override fun shouldApply(editor: Editor?, caret: Caret?, context: DataContext): Boolean {
                return true
            }
        }

        return when (scope) {
            ActionScope.INPUT_FOCUSED -> inlineChatInputFocusedActionPredicate
            ActionScope.INLINE_CHAT_FOCUSED -> inlineChatWindowFocusActionPredicate
            ActionScope.INLINE_CHAT_OPENED -> inlineChatWindowOpenActionPredicate
            ActionScope.ALWAYS -> alwaysApplyPredicate
        }
    }
}
