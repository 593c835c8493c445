package com.github.cyvotia.fetch

import com.google.gson.annotations.SerializedName

/**
 * The agent's `copilot/fetch` request: an HTTP request the IDE makes for it. The response body goes back
 * as `$/progress` notifications carrying [workDoneToken]; [timeout] is in milliseconds.
 */
data class FetchRequest(
    @SerializedName("url") val url: String,
    @SerializedName("method") val method: String? = null,
    @SerializedName("headers") val headers: Map<String, String>? = null,
    @SerializedName("body") val body: String? = null,
    @SerializedName("timeout") val timeout: Int? = null,
    @SerializedName("workDoneToken") val workDoneToken: String,
)
