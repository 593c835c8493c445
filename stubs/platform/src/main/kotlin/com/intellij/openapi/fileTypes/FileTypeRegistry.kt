/*
 * Declares the file-type lookups, and getInstance just returns FileTypeManager.getInstance().
 */
package com.intellij.openapi.fileTypes
// Stand-in for the IntelliJ Platform's FileTypeRegistry: a plain host implementation, not the real platform.
import com.intellij.openapi.vfs.VirtualFile

abstract class FileTypeRegistry {
    abstract fun getFileTypeByFile(file: VirtualFile): FileType
    abstract fun getFileTypeByFileName(fileName: String): FileType
    abstract fun getFileTypeByExtension(extension: String): FileType
    abstract fun findFileTypeByName(fileTypeName: String): FileType?
    abstract fun isFileIgnored(file: VirtualFile): Boolean
    abstract val registeredFileTypes: Array<FileType>
    fun isFileOfType(file: VirtualFile, type: FileType): Boolean = getFileTypeByFile(file) == type

    companion object {
        @JvmStatic fun getInstance(): FileTypeRegistry = FileTypeManager.getInstance()
    }
}
