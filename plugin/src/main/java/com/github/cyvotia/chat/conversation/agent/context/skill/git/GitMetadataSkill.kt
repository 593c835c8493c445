package com.github.cyvotia.chat.conversation.agent.context.skill.git

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

/**
 * Skill that tells the current project's git repository: its branch and remotes.
 */
class GitMetadataSkill : ConversationSkill {
    private val gitMetadataService: GitMetadataService = GitMetadataService()

    override val id: String = ID

    override fun resolveSkill(): GitMetadata? = gitMetadataService.getMetadata()

    companion object {
        const val ID = "git-metadata"
    }
}
