// Stand-in for the IntelliJ Platform's PsiFileSystemItem: a plain host implementation, not the real platform.
package com.intellij.psi

import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

interface PsiFileSystemItem : PsiElement {
    val name: String
    val virtualFile: VirtualFile?
    val isDirectory: Boolean
    fun getIcon(flags: Int): Icon? = virtualFile?.fileType?.icon
}
