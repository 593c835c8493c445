// Stand-in for the IntelliJ Platform's PsiFile: a plain host implementation, not the real platform.
package com.intellij.psi

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile

/** A file of the host's plain PSI: its text is the document's (or the file's) text; no syntax tree below it. */
interface PsiFile : PsiFileSystemItem {
    override val virtualFile: VirtualFile
    val fileType: FileType
    val viewProvider: FileViewProvider
    val containingDirectory: PsiDirectory?
    val originalFile: PsiFile get() = this
    val modificationStamp: Long get() = virtualFile.modificationStamp
    override val containingFile: PsiFile get() = this
    override val isDirectory: Boolean get() = false

    companion object {
        @JvmField val EMPTY_ARRAY: Array<PsiFile> = emptyArray()
    }
}
