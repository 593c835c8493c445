/*
 * Answers context requests by looking up the requested skill in a registry and returning what the
 * skill resolves to. When it cannot, it returns an RpcError instead. start hands handleMessage to
 * the client. Until start runs, no requests arrive.
 */
package com.github.cyvotia.chat.conversation.agent.context

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkillRegistry
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger

class CopilotAgentConversationContextListener(
    private val log: Logger = GitHubLogger(CopilotAgentConversationContextListener::class.java),
    private val client: ConversationContextClient = ConversationContextClient(),
    override val skillRegistry: ConversationSkillRegistry = ConversationSkill.registry
) : ConversationContextListener {
    /**
     * Set only after registration, so later start calls return early and never register
     * handleMessage twice.
     */
    private var isListening = false

    override fun start() {
        if (isListening) {
            return
        }
        client.registerConversationContextListener(::handleMessage)
        isListening = true
    }

    // Returns a [result, error] pair; exactly one of the two entries is set.
    @Suppress("TooGenericExceptionCaught")
    fun handleMessage(request: ConversationContextRequest): Array<Any?> = try {
        // Any id the registry does not know yields null, which is answered with code 404.
        val skill = skillRegistry.getSkill(request.skillId)
        if (skill == null) {
            log.info(message = "could not resolve skill, unknown skill id: ${request.skillId}")
            arrayOf(
                null,
                RpcError(
                    404,
                    "unknown skill id: ${request.skillId}"
                )
            )
        } else {
            // A known skill gives [resolved value, null], and the error slot stays empty.
            arrayOf(skill.resolveSkill(), null)
        }
    } catch (e: Exception) {
        // A throw from the lookup or from resolveSkill gives [null, RpcError(500, message)]. A
        // null exception message becomes "unknown error".
        arrayOf(null, RpcError(500, e.message ?: "unknown error"))
    }
}
