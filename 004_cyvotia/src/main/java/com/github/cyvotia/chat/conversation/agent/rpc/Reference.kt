/*
 * Holds a file reference that Gson maps to the annotated JSON keys; the companion builds
 * references from IntelliJ virtual files that carry only a URI.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.github.cyvotia.lang.agent.lsp.Position
import com.github.cyvotia.lang.agent.lsp.Range
import com.github.cyvotia.platform.utils.getUri
import com.google.gson.annotations.SerializedName
import com.intellij.openapi.vfs.VirtualFile

data class Reference(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("position")
    val position: Position? = null,
    @SerializedName("visibleRange")
    val visibleRange: Range? = null,
    @SerializedName("selection")
    val selection: Range? = null,
    @SerializedName("openedAt")
    val openedAt: String? = null,
    @SerializedName("activeAt")
    val activeAt: String? = null
) {
    companion object {
        /**
         * Fills only uri, taken from getUri; position, both ranges and both timestamps stay null.
         */
        fun fromVirtualFile(virtualFile: VirtualFile): Reference {
            return Reference(uri = getUri(virtualFile))
        }

        /**
         * Yields one reference per file in input order; an empty list gives an empty list.
         */
        fun fromVirtualFiles(virtualFiles: List<VirtualFile>): List<Reference> {
            return virtualFiles.map { fromVirtualFile(it) }
        }
    }
}
