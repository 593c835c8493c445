package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

/**
 * Notification sent when compression completes.
 */
data class CompressionCompletedNotification(
    @SerializedName("conversationId") val conversationId: String,
    @SerializedName("archivedPartitionId") val archivedPartitionId: Int,
    @SerializedName("newPartitionId") val newPartitionId: Int,
    @SerializedName("summaryLength") val summaryLength: Int,
    @SerializedName("turnCount") val turnCount: Int,
    @SerializedName("durationMs") val durationMs: Long,
    @SerializedName("contextInfo") val contextInfo: ContextSizeInfo? = null,
)
