/*
 * Wraps one progress notification: a token paired with a value whose kind marks the begin, report
 * or end stage. The three checks only delegate to that value.
 */
package com.github.cyvotia.chat.conversation.agent.client.rpc

import com.google.gson.annotations.SerializedName

/**
 * The conversation progress populated via "$/progress" message.
 */
data class ConversationProgress(
    @SerializedName("token")
    val token: String,
    @SerializedName("value")
    val value: ConversationProgressValue,
) {
    fun isBegin(): Boolean {
        return value.isBegin()
    }

    fun isReport(): Boolean {
        return value.isReport()
    }

    fun isEnd(): Boolean {
        return value.isEnd()
    }
}
