// Stand-in for the IntelliJ Platform's CompletionContributor: a plain host implementation, not the real platform.
package com.intellij.codeInsight.completion

import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

/** Offers lookup items at places that match the patterns it extends; the host's Ctrl+Space asks it. */
open class CompletionContributor {
    private class Registration(val type: CompletionType, val place: ElementPattern<out PsiElement>, val provider: CompletionProvider<CompletionParameters>)

    private val registrations = ArrayList<Registration>()

    fun extend(type: CompletionType?, place: ElementPattern<out PsiElement>, provider: CompletionProvider<CompletionParameters>) {
        registrations += Registration(type ?: CompletionType.BASIC, place, provider)
    }

    /** Runs each provider whose type and pattern match the request's position. */
    open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        for (r in registrations) {
            val context = ProcessingContext()
            if (r.type == parameters.completionType && r.place.accepts(parameters.position, context)) {
                r.provider.addCompletions(parameters, context, result)
            }
        }
    }

    companion object {
        /** The text the host inserts at the caret in the copy of the file it completes in. */
        const val DUMMY_IDENTIFIER_TRIMMED = "IntellijIdeaRulezzz"
    }
}
