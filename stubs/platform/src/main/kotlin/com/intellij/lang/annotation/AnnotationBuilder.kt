// Stand-in for the IntelliJ Platform's AnnotationBuilder: a plain host implementation, not the real platform.
package com.intellij.lang.annotation

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

interface AnnotationBuilder {
    fun range(range: TextRange): AnnotationBuilder
    fun range(element: PsiElement): AnnotationBuilder = element.textRange?.let { range(it) } ?: this
    fun tooltip(tooltip: String): AnnotationBuilder
    fun create()
}
