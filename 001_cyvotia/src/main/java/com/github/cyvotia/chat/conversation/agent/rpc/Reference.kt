/*
 * Gson-serialized reference, usually a file, for the agent RPC layer, keyed by its property names.
 * Only uri is required, and type defaults to "file". The companion builds references from
 * VirtualFile objects and leaves position, ranges and timestamps null.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.github.cyvotia.lang.agent.lsp.Position
import com.github.cyvotia.lang.agent.lsp.Range
import com.github.cyvotia.platform.utils.getUri
import com.google.gson.annotations.SerializedName
import com.intellij.openapi.vfs.VirtualFile

data class Reference(
    @SerializedName("type") val type: String = "file",
    @SerializedName("uri") val uri: String,
    @SerializedName("position") val position: Position? = null,
    @SerializedName("visibleRange") val visibleRange: Range? = null,
    @SerializedName("selection") val selection: Range? = null,
    @SerializedName("openedAt") val openedAt: String? = null,
    @SerializedName("activeAt") val activeAt: String? = null,
) {
    companion object {
        fun fromVirtualFile(virtualFile: VirtualFile) =
            Reference("file", virtualFile.getUri())

        /**
         * Maps each file in order, so an empty list yields an empty list.
         */
        fun fromVirtualFiles(virtualFiles: List<VirtualFile>) =
            virtualFiles.map { fromVirtualFile(it) }
    }
}
