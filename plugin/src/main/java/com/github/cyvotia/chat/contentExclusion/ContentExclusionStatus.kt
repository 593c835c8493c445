package com.github.cyvotia.chat.contentExclusion

import com.github.cyvotia.util.Either
import com.github.cyvotia.util.Left
import com.github.cyvotia.util.Right
import com.intellij.openapi.vfs.VirtualFile

/**
 * Whether content exclusion blocks a file for Copilot, and why.
 */
data class ContentExclusionStatus(val blockedReason: String? = null) {
    @get:JvmName("blocked")
    val isBlocked: Boolean get() = blockedReason != null

    fun isBlocked(): Boolean = isBlocked

    fun isNotBlocked(): Boolean = !isBlocked
}

/** The application's content exclusion service. */
fun ContentExclusionStatusService.Companion.getInstance(): ContentExclusionStatusService = init()

/** The status of [file] as far as it is known now; a missing file is a [Left]. */
fun ContentExclusionStatusService.getStatus(file: VirtualFile?): Either<Throwable, ContentExclusionStatus> {
    if (file == null) return Left(IllegalArgumentException("No file"))
    return try {
        Right(if (isExcluded(file.url)) ContentExclusionStatus(blockedReason(file.url) ?: "") else ContentExclusionStatus())
    } catch (e: Exception) {
        Left(e)
    }
}

/** Calls [callback] with the status of [file]; nothing is called for a missing file or a failed check. */
fun ContentExclusionStatusService.getStatus(file: VirtualFile?, callback: (ContentExclusionStatus) -> Unit) {
    val status = getStatus(file)
    if (status is Right) callback(status.value)
}

/** True unless content exclusion blocks [file]; no file is not blocked. */
fun ContentExclusionStatusService.isFileEnabled(file: VirtualFile?): Boolean =
    file == null || !isExcluded(file.url)
