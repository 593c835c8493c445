// Stand-in for the IntelliJ Platform's PsiFileFactory: a plain host implementation, not the real platform.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile

/** Creates PSI files over in-memory LightVirtualFiles. */
class PsiFileFactory private constructor(private val project: Project) {
    /**
     * The file reports isPhysical as true here, whereas the platform's factory makes non-physical
     * files.
     */
    fun createFileFromText(name: String, language: Language, text: CharSequence): PsiFile? =
        PsiManager.getInstance(project).findFile(LightVirtualFile(name, language, text))

    fun createFileFromText(name: String, fileType: FileType, text: CharSequence): PsiFile? =
        PsiManager.getInstance(project).findFile(LightVirtualFile(name, fileType, text))

    fun createFileFromText(text: String, original: PsiFile): PsiFile? =
        PsiManager.getInstance(project).findFile(LightVirtualFile(original.name, original.language, text))

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiFileFactory = PsiFileFactory(project)
    }
}
