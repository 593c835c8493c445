package com.github.cyvotia.chat.inline

/** Gives the editor-action predicate that holds in an [ActionScope]. */
interface PredicateFactory {
    fun predicate(scope: ActionScope): ConditionalEditorActionPredicate
}
