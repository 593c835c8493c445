package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

/**
 * Context size information broken down by component.
 */
data class ContextSizeInfo(
    @SerializedName("totalTokenLimit") val totalTokenLimit: Int,
    @SerializedName("systemPromptTokens") val systemPromptTokens: Int,
    @SerializedName("toolDefinitionTokens") val toolDefinitionTokens: Int,
    @SerializedName("userMessagesTokens") val userMessagesTokens: Int,
    @SerializedName("assistantMessagesTokens") val assistantMessagesTokens: Int,
    @SerializedName("attachedFilesTokens") val attachedFilesTokens: Int,
    @SerializedName("toolResultsTokens") val toolResultsTokens: Int,
    @SerializedName("totalUsedTokens") val totalUsedTokens: Int,
    @SerializedName("utilizationPercentage") val utilizationPercentage: Double,
)
