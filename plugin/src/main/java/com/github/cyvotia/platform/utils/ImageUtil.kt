package com.github.cyvotia.platform.utils

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files
import java.util.Base64

/** Images that come as data (an MCP prompt's image content) saved as files, so they can be added to the context like any other file. */
object ImageUtil {
    /** Saves the base64 [data] of an image of [mimeType] (such as `image/png`) as the file [name] with the type's extension; null without data. */
    fun createVirtualFileImageFromBytes(data: String?, mimeType: String, name: String): VirtualFile? {
        if (data.isNullOrBlank()) return null
        val bytes = Base64.getDecoder().decode(data.substringAfter("base64,").trim())
        val extension = mimeType.substringAfter('/', "png").substringBefore('+').ifBlank { "png" }
        val file = File(Files.createTempDirectory("mcp-images").toFile(), "$name.$extension")
        file.writeBytes(bytes)
        return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)
    }
}
