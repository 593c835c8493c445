package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

/**
 * The project-metadata skill's answer: the project's language, its build tools and known libraries.
 */
data class ProjectMetadata(
    @SerializedName("language") val language: Language,
    @SerializedName("buildTools") val buildTools: List<BuildTool>,
    @SerializedName("libraries") val libraries: List<Library>,
) : ConversationContextResponse
