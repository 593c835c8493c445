/*
 * Gson maps the "title" and "type" JSON fields onto this data class.
 */
package com.github.cyvotia.mcp

import com.google.gson.annotations.SerializedName

data class McpToolInputProperty(@SerializedName("title") val title: String, @SerializedName("type") val type: String)
