// Stand-in for the IntelliJ Platform's ModuleUtilCore: a plain host implementation, not the real platform.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem

/**
 * Finds a file's module through ProjectFileIndex; elements without a virtual file give null.
 */
object ModuleUtilCore {
    @JvmStatic
    fun findModuleForFile(file: VirtualFile, project: Project): Module? = ProjectFileIndex.getInstance(project).getModuleForFile(file)

    @JvmStatic
    fun findModuleForPsiElement(element: PsiElement): Module? {
        val vf = (element as? PsiFileSystemItem)?.virtualFile ?: element.containingFile?.virtualFile ?: return null
        return findModuleForFile(vf, element.project)
    }
}
