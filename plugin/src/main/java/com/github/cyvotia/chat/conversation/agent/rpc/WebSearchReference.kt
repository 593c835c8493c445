package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** The results of a web search the agent ran for a turn ("github.web-search"). */
data class WebSearchReference(
    @SerializedName("data") val data: Data = Data(),
) : Reference {
    @SerializedName("type")
    override val type: String = "github.web-search"

    data class Data(
        @SerializedName("query") val query: String? = null,
        @SerializedName("results") val results: List<WebSearchResult>? = null,
    )
}
