/*
 * Pairs a progress token with its value; each predicate delegates to the value, so both classes
 * classify kinds identically.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

data class ConversationProgress(
    @SerializedName("token")
    val token: String,
    @SerializedName("value")
    val value: ConversationProgressValue
) {
    fun isBegin(): Boolean = value.isBegin()
    fun isReport(): Boolean = value.isReport()
    fun isEnd(): Boolean = value.isEnd()
}
