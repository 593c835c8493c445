/*
 * Answers the agent's skill-resolution requests. start hands handleMessage to the context client
 * once, guarded by isListening. Each request's skill id is looked up in the registry and answered
 * as a two-element array: the resolved skill and null, or null and an RpcError.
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

    private var isListening = false

    override fun start() {
        if (!isListening) {
            client.registerConversationContextListener(this::handleMessage)

            // Set only after registration, so later start calls skip registering again.
            isListening = true
        }
    }

    /**
     * Resolves the requested skill; the result is a pair of (resolved skill, error).
     */
    fun handleMessage(request: ConversationContextRequest): Array<Any?> {
        try {
            val skill = skillRegistry.getSkill(request.skillId)

            if (skill == null) {
                log.info("could not resolve skill, unknown skill id: ${request.skillId}")

                return arrayOf(
                    null,
                    RpcError(404, "unknown skill id: ${request.skillId}")
                )
            }

            return arrayOf(
                skill.resolveSkill(),
                null
            )
        } catch (t: Throwable) {
            // Any throwable from getSkill or resolveSkill becomes a 500 result instead of
            // propagating. A null message is reported as "unknown error".
            return arrayOf(
                null,
                RpcError(500, t.message ?: "unknown error")
            )
        }
    }
}
