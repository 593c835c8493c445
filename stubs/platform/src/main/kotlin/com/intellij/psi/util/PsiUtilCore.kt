// Stand-in for the IntelliJ Platform's PsiUtilCore: a plain host implementation, not the real platform.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager

object PsiUtilCore {
    @JvmStatic
    fun getVirtualFile(element: PsiElement?): VirtualFile? =
        (element as? PsiFileSystemItem)?.virtualFile ?: element?.containingFile?.virtualFile

    @JvmStatic
    fun getPsiFile(project: Project, file: VirtualFile): PsiFile =
        PsiManager.getInstance(project).findFile(file) ?: throw IllegalStateException("No PSI for $file")
}
