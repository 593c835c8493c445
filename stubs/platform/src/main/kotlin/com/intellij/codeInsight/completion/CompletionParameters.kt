// Stand-in for the IntelliJ Platform's CompletionParameters: a plain host implementation, not the real platform.
package com.intellij.codeInsight.completion

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * One completion request: [position] is the element at the caret in a copy of the file with the dummy identifier
 * inserted there; [originalFile] is the file of the editor.
 */
class CompletionParameters(
    val position: PsiElement,
    val originalFile: PsiFile,
    val completionType: CompletionType,
    val offset: Int,
    val invocationCount: Int,
    val editor: Editor,
)
