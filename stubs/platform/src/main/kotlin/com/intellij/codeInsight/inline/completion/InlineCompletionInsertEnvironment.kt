// Stand-in for the IntelliJ Platform's InlineCompletionInsertEnvironment: a plain host implementation, not the real platform.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiFile

/**
 * What an insert handler gets after the suggestion was inserted: the editor, file and inserted range. Its user data
 * holds a copy of the inserted variant's data (the provider's keys).
 */
class InlineCompletionInsertEnvironment(
    val editor: Editor,
    val file: PsiFile,
    val insertedRange: TextRange,
) : UserDataHolderBase()
