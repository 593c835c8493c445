package com.github.cyvotia.fetch

import com.google.gson.annotations.SerializedName

/** The answer to `copilot/fetch` once the response headers are in: the status code and the headers. */
data class FetchResult(
    @SerializedName("status") val status: Int,
    @SerializedName("headers") val headers: Map<String, String> = emptyMap(),
)
