// Stand-in for the IntelliJ Platform's PlatformPatterns: a plain host implementation, not the real platform.
package com.intellij.patterns

import com.intellij.psi.PsiElement

object PlatformPatterns {
    @JvmStatic
    fun psiElement(): PsiElementPattern.Capture<PsiElement> = PsiElementPattern.Capture(PsiElement::class.java)
}
