package com.intellij.openapi.vfs.newvfs.events
// Stand-in for the IntelliJ Platform's VFilePropertyChangeEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

class VFilePropertyChangeEvent(
    requestor: Any?,
    override val file: VirtualFile,
    val propertyName: String,
    val oldValue: Any?,
    val newValue: Any?,
) : VFileEvent(requestor, false) {
    val oldPath: String = if (propertyName == "name") (file.parent?.path?.trimEnd('/') ?: "") + "/" + oldValue else file.path
    override val path: String get() = file.path
    override val fileSystem: VirtualFileSystem get() = file.fileSystem
}
