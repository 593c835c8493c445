package com.github.cyvotia.chat.conversation.agent.context.skill.runtime

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

/**
 * Skill that hands the agent the console output of the selected run.
 */
class RuntimeLogsSkill(
    private val runtimeLogsService: RuntimeLogsService = RuntimeLogsService()
) : ConversationSkill {
    companion object {
        const val ID = "runtime-logs"
    }

    override val id: String = ID

    override fun resolveSkill(): RuntimeLogsResponse? {
        val output = runtimeLogsService.getOutput() ?: return null
        return RuntimeLogsResponse(output)
    }
}
