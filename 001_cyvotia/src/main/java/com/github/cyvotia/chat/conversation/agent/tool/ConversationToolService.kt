package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRegisterToolsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import org.jetbrains.concurrency.CancellablePromise

class ConversationToolService(
    private val client: CopilotAgentConversationClient = CopilotAgentConversationClient(),
) {

    private val toolListener = getToolListener()

    fun registerTools(tools: List<LanguageModelTool>): CancellablePromise<Array<LanguageModelTool>> {
        val command = ConversationRegisterToolsCommand(tools)
        return client.registerTools(command)
    }

    companion object {
        private var toolListener: CopilotAgentConversationToolListener? = null

        fun getToolListener(): CopilotAgentConversationToolListener =
            toolListener ?: synchronized(this) {
                toolListener ?: CopilotAgentConversationToolListener().also {
                    toolListener = it
                    it.start()
                }
            }
    }
}
