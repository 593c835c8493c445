package com.intellij.openapi.vfs
// Stand-in for the IntelliJ Platform's VirtualFileSystem: a plain host implementation, not the real platform.
import java.io.IOException
import java.nio.file.Path

abstract class VirtualFileSystem {
    abstract val protocol: String
    abstract fun findFileByPath(path: String): VirtualFile?
    abstract fun refresh(asynchronous: Boolean)
    abstract fun refreshAndFindFileByPath(path: String): VirtualFile?
    open val isReadOnly: Boolean get() = false
    open fun getNioPath(file: VirtualFile): Path? = null
    open fun extractPresentableUrl(path: String): String = path

    /**
     * The platform declares these write operations abstract; here each one throws IOException
     * unless a subclass overrides it.
     */
    @Throws(IOException::class)
    open fun createChildFile(requestor: Any?, vDir: VirtualFile, fileName: String): VirtualFile = throw IOException("read-only file system")
    @Throws(IOException::class)
    open fun createChildDirectory(requestor: Any?, vDir: VirtualFile, dirName: String): VirtualFile = throw IOException("read-only file system")
    @Throws(IOException::class)
    open fun deleteFile(requestor: Any?, vFile: VirtualFile): Unit = throw IOException("read-only file system")
    @Throws(IOException::class)
    open fun renameFile(requestor: Any?, vFile: VirtualFile, newName: String): Unit = throw IOException("read-only file system")
    @Throws(IOException::class)
    open fun moveFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile): Unit = throw IOException("read-only file system")
    @Throws(IOException::class)
    open fun copyFile(requestor: Any?, vFile: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile = throw IOException("read-only file system")
}
