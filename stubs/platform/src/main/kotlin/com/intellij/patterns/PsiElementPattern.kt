// Stand-in for the IntelliJ Platform's PsiElementPattern: a plain host implementation, not the real platform.
package com.intellij.patterns

import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

/** A pattern of PSI elements: an element of [type] that meets every added condition. */
open class PsiElementPattern<T : PsiElement, Self : PsiElementPattern<T, Self>>(private val type: Class<T>) : ElementPattern<T> {
    private val conditions = ArrayList<PatternCondition<in T>>()

    @Suppress("UNCHECKED_CAST")
    fun with(condition: PatternCondition<in T>): Self { conditions += condition; return this as Self }

    fun withText(text: String): Self = with(object : PatternCondition<PsiElement>("withText") {
        override fun accepts(t: PsiElement, context: ProcessingContext?): Boolean = t.text == text
    })

    override fun accepts(o: Any?, context: ProcessingContext): Boolean {
        if (!type.isInstance(o)) return false
        val t = type.cast(o)
        return conditions.all { it.accepts(t, context) }
    }

    class Capture<T : PsiElement>(type: Class<T>) : PsiElementPattern<T, Capture<T>>(type)
}
