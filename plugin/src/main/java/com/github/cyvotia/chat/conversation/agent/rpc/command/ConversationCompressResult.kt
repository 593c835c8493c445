package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** The outcome of compressing a conversation: whether it was done, and the summary that replaced the earlier turns. */
data class ConversationCompressResult(
    @SerializedName("success") val success: Boolean = true,
    @SerializedName("summary") val summary: String? = null,
)
