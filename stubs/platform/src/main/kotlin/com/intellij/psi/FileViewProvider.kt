// Stand-in for the IntelliJ Platform's FileViewProvider: a plain host implementation, not the real platform.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

/** The view of one file: its document and its single PsiFile. */
interface FileViewProvider {
    val virtualFile: VirtualFile
    val document: Document?
    val manager: PsiManager
    val baseLanguage: Language
    val languages: Set<Language> get() = setOf(baseLanguage)
    val allFiles: List<PsiFile>
    fun getPsi(target: Language): PsiFile? = allFiles.firstOrNull { it.language == target } ?: allFiles.firstOrNull()
    val contents: CharSequence get() = document?.charsSequence ?: ""
}
