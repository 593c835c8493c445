// Stand-in for the IntelliJ Platform's AnnotationHolder: a plain host implementation, not the real platform.
package com.intellij.lang.annotation

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

/** Collects the annotations an Annotator makes for [element] (ranges default to the element's range). */
open class AnnotationHolder(private val element: PsiElement?) {
    val annotations: MutableList<Annotation> = ArrayList()

    fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder = Builder(severity, message)

    fun newSilentAnnotation(severity: HighlightSeverity): AnnotationBuilder = Builder(severity, null)

    private inner class Builder(private val severity: HighlightSeverity, private val message: String?) : AnnotationBuilder {
        private var range: TextRange? = element?.textRange
        private var tooltip: String? = message
        override fun range(range: TextRange): AnnotationBuilder = apply { this.range = range }
        override fun tooltip(tooltip: String): AnnotationBuilder = apply { this.tooltip = tooltip }
        override fun create() {
            val r = range ?: TextRange(0, 0)
            annotations += Annotation(r.startOffset, r.endOffset, severity, message, tooltip)
        }
    }
}
