// Stand-in for the IntelliJ Platform's PsiDirectory: a plain host implementation, not the real platform.
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile

interface PsiDirectory : PsiFileSystemItem {
    override val virtualFile: VirtualFile
    val files: Array<PsiFile>
    val subdirectories: Array<PsiDirectory>
    val parentDirectory: PsiDirectory?
    fun findFile(name: String): PsiFile?
    fun findSubdirectory(name: String): PsiDirectory?
    override val isDirectory: Boolean get() = true
}
