package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.google.gson.annotations.SerializedName

/**
 * A project's language in [ProjectMetadata]; the version when one is known.
 */
data class Language(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("version") val version: String?,
)
