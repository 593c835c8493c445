// Stand-in for the IntelliJ Platform's PsiManager: a plain host implementation, not the real platform.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiManagerImpl

/** Plain PSI of a project: one PsiFile per (valid, non-directory) VirtualFile, one PsiDirectory per directory. */
abstract class PsiManager {
    abstract val project: Project
    abstract fun findFile(file: VirtualFile): PsiFile?
    abstract fun findDirectory(file: VirtualFile): PsiDirectory?
    abstract fun findViewProvider(file: VirtualFile): FileViewProvider?
    abstract fun areElementsEquivalent(element1: PsiElement?, element2: PsiElement?): Boolean
    abstract fun isInProject(element: PsiElement): Boolean
    open fun dropPsiCaches() {}

    companion object {
        private val KEY = Key.create<PsiManager>("host.psiManager")

        @JvmStatic
        fun getInstance(project: Project): PsiManager {
            project.getUserData(KEY)?.let { return it }
            synchronized(project) {
                project.getUserData(KEY)?.let { return it }
                return PsiManagerImpl(project).also { project.putUserData(KEY, it) }
            }
        }
    }
}
