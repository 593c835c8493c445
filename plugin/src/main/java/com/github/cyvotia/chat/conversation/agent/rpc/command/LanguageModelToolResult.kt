package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** What a client tool answers the agent: the text parts for the model and whether it ran, failed or was cancelled. */
data class LanguageModelToolResult(
    @SerializedName("content") val content: List<LanguageModelTextPart>,
    @SerializedName("status") val status: String = STATUS_SUCCESS,
) {
    companion object {
        const val STATUS_SUCCESS = "success"
        const val STATUS_ERROR = "error"
        const val STATUS_CANCELLED = "cancelled"

        fun success(text: String) = LanguageModelToolResult(listOf(LanguageModelTextPart(text)), STATUS_SUCCESS)

        fun error(text: String) = LanguageModelToolResult(listOf(LanguageModelTextPart(text)), STATUS_ERROR)

        fun cancelled(text: String) = LanguageModelToolResult(listOf(LanguageModelTextPart(text)), STATUS_CANCELLED)
    }
}
