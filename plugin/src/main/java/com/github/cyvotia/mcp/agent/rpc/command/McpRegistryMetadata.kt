/*
 * Paging data from a listing: the next page's cursor and the item count.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryMetadata(
    @SerializedName("next_cursor")
    val nextCursor: String?,
    @SerializedName("count")
    val count: Int?
)
