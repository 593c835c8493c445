// Stand-in for the IntelliJ Platform's GotoTestOrCodeHandler: a plain host implementation, not the real platform.
package com.intellij.testIntegration

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

object GotoTestOrCodeHandler {
    /** The element the test/source navigation starts from: the host's PSI has no finer elements, so the file itself. */
    @JvmStatic
    fun getSelectedElement(editor: Editor, file: PsiFile): PsiElement = file
}
