package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * Resolution result of a skill, with its optional labels and files.
 */
data class SkillResolution(
    @SerializedName("skillId")
    val skillId: String,
    @SerializedName("labels")
    val labels: List<String>? = null,
    @SerializedName("files")
    val files: List<SkillResolutionFile>? = null,
    @SerializedName("resolution")
    val resolution: String
) {
    // True when resolution is "resolved", ignoring case and surrounding whitespace
    val isResolved: Boolean get() = resolution.trim().equals("resolved", ignoreCase = true)
}

/** The URIs of the files that the resolved skills included. */
fun List<SkillResolution>.toReferences(): Set<String> =
    filter { it.isResolved }.flatMap { skill -> skill.files.orEmpty().filter { it.status == "included" }.map { it.uri } }.toSet()
