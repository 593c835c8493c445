package com.github.cyvotia.chat.inline

import com.github.cyvotia.chat.window.actions.EditorContextMenuActions
import com.github.cyvotia.codeReview.CodeReviewIntention
import com.github.cyvotia.startup.RunOnceCopilotStartup
import com.intellij.codeInsight.intention.IntentionManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * Registers the [InlineChatIntention] (and the [CodeReviewIntention]) with IntelliJ's
 * [com.intellij.codeInsight.intention.IntentionManager] after the language server handshake, and unregisters the
 * inline chat one on dispose.
 */
@Service
class InlineChatIntentionRegistrar : RunOnceCopilotStartup, Disposable {
    /**
     * One instance is kept so dispose unregisters exactly the object that was added.
     */
    private val action = InlineChatIntention()

    override fun afterLanguageServerHandshake() {
        // Added only after the language server handshake, so the intention is not offered earlier.
        IntentionManager.getInstance().addAction(action)
        // Review of the file or selection is offered among the intentions alike.
        CodeReviewIntention.register()
        // The chat window factory of the older chat started these editor entry points beside the
        // intention: the gutter icon on selections and the editor's right-click entries.
        InlineChatGutterIcon.register()
        EditorContextMenuActions.register()
    }

    override fun dispose() {
        IntentionManager.getInstance().unregisterIntention(action)
    }

    companion object {
        @JvmStatic
        fun getInstance(): InlineChatIntentionRegistrar = service()
    }
}
