package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.google.gson.annotations.SerializedName

/**
 * A build tool in [ProjectMetadata].
 */
data class BuildTool(
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String?,
)
