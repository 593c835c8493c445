package com.intellij.openapi.vfs.newvfs.events
// Stand-in for the IntelliJ Platform's VFileEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem

abstract class VFileEvent(val requestor: Any?, val isFromRefresh: Boolean = false) {
    abstract val file: VirtualFile?
    abstract val path: String
    abstract val fileSystem: VirtualFileSystem
    open val isValid: Boolean get() = true
    val isFromSave: Boolean get() = false
    override fun toString(): String = "${javaClass.simpleName}($path)"
}
