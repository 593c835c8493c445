package com.intellij.openapi.vfs.newvfs.events
// Stand-in for the IntelliJ Platform's VFileDeleteEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

class VFileDeleteEvent(requestor: Any?, override val file: VirtualFile, isFromRefresh: Boolean = false) : VFileEvent(requestor, isFromRefresh) {
    private val filePath = file.path
    override val path: String get() = filePath
    override val fileSystem: VirtualFileSystem get() = file.fileSystem
}
