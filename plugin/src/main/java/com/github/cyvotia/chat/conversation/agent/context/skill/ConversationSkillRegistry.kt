package com.github.cyvotia.chat.conversation.agent.context.skill

/**
 * The skills the IDE can resolve for the agent, looked up by their id.
 */
class ConversationSkillRegistry(vararg skills: ConversationSkill) {
    private val skills: Map<String, ConversationSkill> = skills.associateBy { it.id }

    val skillIds: List<String> get() = skills.keys.toList()

    fun getSkill(id: String): ConversationSkill? = skills[id]
}
