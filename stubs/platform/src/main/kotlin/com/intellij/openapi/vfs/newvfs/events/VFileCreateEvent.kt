package com.intellij.openapi.vfs.newvfs.events
// Stand-in for the IntelliJ Platform's VFileCreateEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

class VFileCreateEvent(
    requestor: Any?,
    val parent: VirtualFile,
    val childName: String,
    val isDirectory: Boolean,
    isFromRefresh: Boolean = false,
) : VFileEvent(requestor, isFromRefresh) {
    override val file: VirtualFile? get() = parent.findChild(childName)
    override val path: String get() = parent.path.trimEnd('/') + "/" + childName
    override val fileSystem: VirtualFileSystem get() = parent.fileSystem
    fun findCreatedFile(): VirtualFile? = file
}
