// Stand-in for the IntelliJ Platform's LocalFilePath: a plain host implementation, not the real platform.
package com.intellij.openapi.vcs

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

open class LocalFilePath(path: String, override val isDirectory: Boolean) : FilePath {
    override val path: String = path.replace('\\', '/').trimEnd('/').ifEmpty { "/" }
    override val name: String get() = path.substringAfterLast('/')
    override val ioFile: File get() = File(path)
    override val virtualFile: VirtualFile? get() = LocalFileSystem.getInstance().findFileByPath(path)
    override val parentPath: FilePath? get() = path.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }?.let { LocalFilePath(it, true) }
    override fun equals(other: Any?): Boolean = other is FilePath && other.path == path
    override fun hashCode(): Int = path.hashCode()
    override fun toString(): String = path
}
