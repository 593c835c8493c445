package com.github.cyvotia.platform.utils

import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

val VirtualFile.uri: String get() = VirtualFileUri.from(this).uri

/**
 * Decodes the URL-encoded string and looks up the matching file; returns null if anything fails.
 * */
fun String.toVirtualFile(): VirtualFile? = try {
    // Decoding turns escapes such as %20 into characters before lookup; "+" is kept as a plus. A
    // malformed escape throws and yields null.
    VirtualFileManager.getInstance().findFileByUrl(URLDecoder.decode(replace("+", "%2B"), StandardCharsets.UTF_8))
} catch (e: Exception) {
    null
}
