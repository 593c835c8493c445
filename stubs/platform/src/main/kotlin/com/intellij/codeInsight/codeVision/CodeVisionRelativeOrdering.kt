// Stand-in for the IntelliJ Platform's CodeVisionRelativeOrdering: a plain host implementation, not the real platform.
package com.intellij.codeInsight.codeVision

/** The place of a provider's lenses relative to other providers' (the host keeps the providers' order). */
sealed class CodeVisionRelativeOrdering {
    class CodeVisionRelativeOrderingBefore(val id: String) : CodeVisionRelativeOrdering()
    class CodeVisionRelativeOrderingAfter(val id: String) : CodeVisionRelativeOrdering()
    object CodeVisionRelativeOrderingFirst : CodeVisionRelativeOrdering()
    object CodeVisionRelativeOrderingLast : CodeVisionRelativeOrdering()
}
