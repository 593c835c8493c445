/*
 * Lists the kinds of watched-file change, serialized as lower-case names in JSON.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

import com.google.gson.annotations.SerializedName

enum class WatchedFileChangeType {
    @SerializedName("created") CREATED,
    @SerializedName("changed") CHANGED,
    @SerializedName("deleted") DELETED,
}
