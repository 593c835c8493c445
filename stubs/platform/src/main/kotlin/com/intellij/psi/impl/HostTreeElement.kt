// Stand-in for the IntelliJ Platform's tree PSI elements: a plain host implementation, not the real platform.
package com.intellij.psi.impl

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IElementType

/**
 * A node of the host's parsed PSI: its [elementType], its range in its file's text and its children. The
 * host parses only what the plugin reads (a Markdown file's front matter and the YAML in it).
 */
open class HostTreeElement(val elementType: IElementType, override val textRange: TextRange) : UserDataHolderBase(), PsiElement {
    private val kids = ArrayList<PsiElement>()
    override var parent: PsiElement? = null

    fun <T : PsiElement> add(child: T): T {
        kids += child
        (child as? HostTreeElement)?.parent = this
        return child
    }

    override val children: Array<PsiElement> get() = kids.toTypedArray()
    override val nextSibling: PsiElement? get() = parent?.children?.let { c -> c.getOrNull(c.indexOf(this) + 1) }
    override val prevSibling: PsiElement? get() = parent?.children?.let { c -> c.getOrNull(c.indexOf(this) - 1) }
    override val containingFile: PsiFile?
        get() {
            var e = parent
            while (e != null && e !is PsiFile) e = e.parent
            return e as PsiFile?
        }
    override val project: Project get() = containingFile!!.project
    override val language: Language get() = elementType.language ?: containingFile?.language ?: Language.ANY
    override val text: String get() = containingFile?.text?.let { textRange.substring(it) } ?: ""
    override val isValid: Boolean get() = containingFile?.isValid ?: false
    override fun toString(): String = "$elementType($textRange)"
}
