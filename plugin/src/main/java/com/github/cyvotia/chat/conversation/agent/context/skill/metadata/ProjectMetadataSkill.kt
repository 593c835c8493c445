package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

/**
 * Skill that tells the project's language, build tools and libraries, from the files of the current project.
 */
class ProjectMetadataSkill(
    private val metadataService: ProjectMetadataService = ProjectMetadataService(),
) : ConversationSkill {
    override val id: String = ID

    override fun resolveSkill(): ProjectMetadata? = metadataService.projectMetadata

    companion object {
        const val ID = "project-metadata"
    }
}
