/*
 * Asks the agent process for its models and keeps only those whose scopes include the completion
 * scope. Each kept model is paired as its display name with its id.
 */
package com.github.cyvotia.settings.completionModel

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModelsCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.model.ModelScope
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.TimeUnit

/** The models the agent offers for inline completions, as (name shown, model id) pairs. */
object CompletionModelList {
    private val LOG = Logger.getInstance(CompletionModelList::class.java)

    fun getCompletionModelList(): List<Pair<String, String>> = try {
        // Blocks the calling thread for up to five seconds. A null reply becomes an empty list,
        // and any exception is logged and also gives an empty list.
        CopilotAgentProcessService.getInstance().executeCommand(CopilotModelsCommand()).blockingGet(5, TimeUnit.SECONDS)
            .orEmpty()
            .filter { ModelScope.Completion.name in it.scopes }
            .map { it.modelName to it.id }
    } catch (e: Exception) {
        LOG.warn("cannot get the completion models", e)
        emptyList()
    }
}
