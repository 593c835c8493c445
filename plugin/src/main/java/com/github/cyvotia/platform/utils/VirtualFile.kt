package com.github.cyvotia.platform.utils

import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.intellij.openapi.project.ProjectCoreUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

val VirtualFile.uri: String
    get() = VirtualFileUri.from(this).uri

fun VirtualFile.isIdeFile(): Boolean = ProjectCoreUtil.isProjectOrWorkspaceFile(this)

fun VirtualFile.isGitIgnored(fileStatusManager: FileStatusManager): Boolean {
    return fileStatusManager.getStatus(this) == FileStatus.IGNORED
}

/**
 * Each check takes its own read action, and any() stops at the first true, so excluded files are
 * checked only when not under ignored.
 */
fun VirtualFile.isIdeIgnored(fileIndex: ProjectFileIndex): Boolean {
    return listOf<((VirtualFile) -> Boolean)>(
        { runReadAction { fileIndex.isUnderIgnored(it) } },
        { runReadAction { fileIndex.isExcluded(it) } },
    ).any { predicate -> predicate.invoke(this) }
}

/**
 * Percent-decodes as UTF-8 first, so "%20" becomes a space while "+" stays a plus. Returns null
 * when no file matches, and exceptions still propagate.
 */
fun String.toVirtualFileByUrl(): VirtualFile? {
    return try {
        VirtualFileManager.getInstance()
            .findFileByUrl(URLDecoder.decode(this.replace("+", "%2B"), StandardCharsets.UTF_8))
    } catch (ex: Exception) {
        throw ex
    }
}

@JvmName("uriOf")
fun VirtualFile.getUri(): String = uri

@JvmName("uriOfFile")
fun getUri(file: VirtualFile): String = file.uri

/**
 * Like [toVirtualFileByUrl], but null instead of an exception when the URL is malformed.
 */
fun String.toVirtualFileByUrlOrNull(): VirtualFile? = try {
    toVirtualFileByUrl()
} catch (e: Exception) {
    null
}

fun String.toVirtualFile(): VirtualFile? = toVirtualFileByUrlOrNull()

@JvmName("virtualFileByUrlOrNull")
fun toVirtualFileByUrlOrNull(url: String): VirtualFile? = url.toVirtualFileByUrlOrNull()

private val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "bmp", "webp", "svg", "ico", "tif", "tiff")

fun VirtualFile.isImageFile(): Boolean = !isDirectory && extension?.lowercase() in imageExtensions

@JvmName("isImageFileOf")
fun isImageFile(file: VirtualFile): Boolean = file.isImageFile()

fun VirtualFile.isJavaFile(): Boolean = !isDirectory && extension?.lowercase() == "java"

/**
 * The local file a `file:` URI names (percent-escapes decoded).
 */
fun uriToIoFile(uri: String): java.io.File =
    if (uri.startsWith("file:")) java.io.File(java.net.URI(uri)) else java.io.File(uri)

/**
 * The image as a `data:` URL with its bytes in Base64, or null when it cannot be read.
 */
fun VirtualFile.convertImageToBase64(): String? = runCatching {
    val type = when (val ext = extension?.lowercase()) { "jpg" -> "jpeg"; "svg" -> "svg+xml"; else -> ext }
    "data:image/$type;base64," + java.util.Base64.getEncoder().encodeToString(contentsToByteArray())
}.getOrNull()
