// Stand-in for the IntelliJ Platform's suggested-refactoring offset helpers: a plain host implementation, not the real platform.
@file:JvmName("SuggestedRefactoringUtil")
package com.intellij.refactoring.suggested

import com.intellij.psi.PsiElement

/** Where the element's text starts in its file. */
val PsiElement.startOffset: Int get() = textRange?.startOffset ?: 0

/** Where the element's text ends in its file. */
val PsiElement.endOffset: Int get() = textRange?.endOffset ?: textLength
