package com.intellij.openapi.vfs.newvfs.events
// Stand-in for the IntelliJ Platform's VFileMoveEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

class VFileMoveEvent(
    requestor: Any?,
    override val file: VirtualFile,
    val newParent: VirtualFile,
) : VFileEvent(requestor, false) {
    val oldParent: VirtualFile = file.parent ?: newParent
    val oldPath: String = file.path
    val newPath: String get() = newParent.path.trimEnd('/') + "/" + file.name
    override val path: String get() = oldPath
    override val fileSystem: VirtualFileSystem get() = file.fileSystem
}
