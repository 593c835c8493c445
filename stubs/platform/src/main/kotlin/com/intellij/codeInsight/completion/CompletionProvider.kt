// Stand-in for the IntelliJ Platform's CompletionProvider: a plain host implementation, not the real platform.
package com.intellij.codeInsight.completion

import com.intellij.util.ProcessingContext

abstract class CompletionProvider<V : CompletionParameters> {
    abstract fun addCompletions(parameters: V, context: ProcessingContext, result: CompletionResultSet)
}
