package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** The follow-up suggestion the user clicked, sent back with the next turn. */
data class PartialFollowUp(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: String,
)
