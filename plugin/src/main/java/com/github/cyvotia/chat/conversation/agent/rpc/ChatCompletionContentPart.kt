package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** One part of a chat request's content: its text or an image sent as a (data) URL. */
sealed class ChatCompletionContentPart(@SerializedName("type") val type: String) {
    data class Text(@SerializedName("text") val text: String) : ChatCompletionContentPart("text")

    data class ImageUrl(@SerializedName("image_url") val imageUrl: ImageURL) : ChatCompletionContentPart("image_url") {
        data class ImageURL(@SerializedName("url") val url: String, @SerializedName("detail") val detail: ImageDetail? = null)

        @Suppress("EnumEntryName")
        enum class ImageDetail { low, high, auto }
    }
}
