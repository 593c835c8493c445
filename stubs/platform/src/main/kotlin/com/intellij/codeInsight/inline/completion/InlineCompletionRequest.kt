// Stand-in for the IntelliJ Platform's InlineCompletionRequest: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiFile

/** What a provider is asked for: the file, editor and document, the offsets (caret) and the event that asked. */
class InlineCompletionRequest @JvmOverloads constructor(
    val file: PsiFile,
    val editor: Editor,
    val document: Document,
    val startOffset: Int,
    val endOffset: Int,
    val event: InlineCompletionEvent,
    val lookupElement: Any? = null,
) : UserDataHolderBase() {

    override fun toString(): String = "InlineCompletionRequest(${file.name}, $startOffset..$endOffset, ${event.javaClass.simpleName})"
}
