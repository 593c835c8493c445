package com.intellij.openapi.vfs.newvfs.events
// Stand-in for the IntelliJ Platform's VFileCopyEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

class VFileCopyEvent(
    requestor: Any?,
    override val file: VirtualFile,
    val newParent: VirtualFile,
    val newChildName: String,
) : VFileEvent(requestor, false) {
    override val path: String get() = newParent.path.trimEnd('/') + "/" + newChildName
    override val fileSystem: VirtualFileSystem get() = file.fileSystem
    fun findCreatedFile(): VirtualFile? = newParent.findChild(newChildName)
}
