/*
 * Carries one progress payload: its kind plus the conversation id, turn id and reply text.
 */
package com.github.cyvotia.chat.conversation.agent.client.rpc

import com.google.gson.annotations.SerializedName

data class ConversationProgressValue(
    @SerializedName("kind")
    val kind: String,
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String,
    @SerializedName("reply")
    val reply: String,
) {
    /**
     * Each check trims the kind and compares it without case, so " Begin" or "END" still match; an
     * unknown kind makes all three checks false.
     */
    fun isBegin(): Boolean {
        return kind.trim().equals("begin", ignoreCase = true)
    }

    fun isReport(): Boolean {
        return kind.trim().equals("report", ignoreCase = true)
    }

    fun isEnd(): Boolean {
        return kind.trim().equals("end", ignoreCase = true)
    }
}
