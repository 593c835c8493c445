// Stand-in for the IntelliJ Platform's Annotator: a plain host implementation (the host runs annotators nowhere yet), not the real platform.
package com.intellij.lang.annotation

import com.intellij.psi.PsiElement

interface Annotator {
    fun annotate(element: PsiElement, holder: AnnotationHolder)
}
