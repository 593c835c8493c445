package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationRegisterToolsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import org.jetbrains.concurrency.CancellablePromise

class ConversationToolService(
    private val client: CopilotAgentConversationClient = CopilotAgentConversationClient(),
) {

    private val toolListener = getToolListener()

    /**
     * The built-in tools as the tools dialog shows them for a custom agent, each on or off for it;
     * ToolsPopupController sets them before it opens the dialog.
     */
    var builtInTools: List<LanguageModelTool> = emptyList()

    /** Registers [tools] with the agent; the tools it answers with are kept as the built-in tools. */
    fun registerTools(tools: List<LanguageModelTool>): CancellablePromise<Array<LanguageModelTool>> {
        val command = ConversationRegisterToolsCommand(tools)
        return client.registerTools(command).also { promise ->
            promise.onSuccess { ConversationToolStoreService.getInstance().setBuiltInTools(it.toList()) }
        }
    }

    companion object {
        private val shared by lazy { ConversationToolService() }

        fun getInstance(): ConversationToolService = shared

        @Volatile
        private var toolListener: CopilotAgentConversationToolListener? = null

        fun getToolListener(): CopilotAgentConversationToolListener =
            toolListener ?: synchronized(this) {
                toolListener ?: CopilotAgentConversationToolListener().also {
                    it.start()
                    toolListener = it
                }
            }
    }
}
