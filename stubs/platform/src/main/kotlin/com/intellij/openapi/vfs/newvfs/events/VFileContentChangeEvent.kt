package com.intellij.openapi.vfs.newvfs.events
// Stand-in for the IntelliJ Platform's VFileContentChangeEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

class VFileContentChangeEvent(
    requestor: Any?,
    override val file: VirtualFile,
    val oldModificationStamp: Long,
    val modificationStamp: Long,
    isFromRefresh: Boolean = false,
) : VFileEvent(requestor, isFromRefresh) {
    override val path: String get() = file.path
    override val fileSystem: VirtualFileSystem get() = file.fileSystem
}
