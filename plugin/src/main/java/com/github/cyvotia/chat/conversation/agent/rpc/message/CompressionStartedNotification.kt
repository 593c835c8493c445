package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

/**
 * Notification sent when compression starts.
 */
data class CompressionStartedNotification(
    @SerializedName("conversationId") val conversationId: String,
    @SerializedName("partitionId") val partitionId: Int,
    @SerializedName("reason") val reason: String,
    @SerializedName("turnCount") val turnCount: Int,
)
