/*
 * Pairs a file URI with a status; toReferences keeps only "included" files.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class SkillResolutionFile(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("status")
    val status: String
)
