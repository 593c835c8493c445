// Stand-in for the IntelliJ Platform's PsiElement: a plain host implementation, not the real platform.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolder

/** A node of the host's plain PSI: files and directories only (there is no parser behind a file). */
interface PsiElement : UserDataHolder {
    val project: Project
    val language: Language
    val manager: PsiManager get() = PsiManager.getInstance(project)
    val text: String?
    val textRange: TextRange?
    val textOffset: Int get() = textRange?.startOffset ?: 0
    val textLength: Int get() = text?.length ?: 0
    val parent: PsiElement?
    val children: Array<PsiElement>
    val firstChild: PsiElement? get() = children.firstOrNull()
    val lastChild: PsiElement? get() = children.lastOrNull()
    val nextSibling: PsiElement? get() = null
    val prevSibling: PsiElement? get() = null
    val containingFile: PsiFile?
    val isValid: Boolean
    val isWritable: Boolean get() = true
    val isPhysical: Boolean get() = true
    val navigationElement: PsiElement get() = this
    fun textToCharArray(): CharArray = (text ?: "").toCharArray()
    fun textMatches(text: CharSequence): Boolean = this.text == text.toString()

    companion object {
        @JvmField val EMPTY_ARRAY: Array<PsiElement> = emptyArray()
    }
}
