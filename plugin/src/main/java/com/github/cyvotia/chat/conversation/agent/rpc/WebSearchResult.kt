package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** One page found by a web search. */
data class WebSearchResult(
    @SerializedName("title") val title: String? = null,
    @SerializedName("url") val url: String,
)
