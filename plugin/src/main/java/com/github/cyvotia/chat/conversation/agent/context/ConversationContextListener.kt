package com.github.cyvotia.chat.conversation.agent.context

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkillRegistry

/**
 * Answers the agent's "conversation/context" requests with the skills of [skillRegistry] once started.
 */
interface ConversationContextListener {
    val skillRegistry: ConversationSkillRegistry

    fun start()
}
