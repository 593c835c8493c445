package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.google.gson.annotations.SerializedName

/**
 * A library in [ProjectMetadata]; the version when one is known.
 */
data class Library(
    @SerializedName("name") val name: String,
    @SerializedName("version") val version: String?,
)
