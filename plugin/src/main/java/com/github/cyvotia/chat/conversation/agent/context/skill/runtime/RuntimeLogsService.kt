package com.github.cyvotia.chat.conversation.agent.context.skill.runtime

/**
 * The console output of the selected run.
 */
interface RuntimeLogsService {
    fun getOutput(): String?
}
