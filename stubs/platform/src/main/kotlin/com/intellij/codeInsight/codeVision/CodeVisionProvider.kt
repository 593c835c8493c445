// Stand-in for the IntelliJ Platform's CodeVisionProvider: a plain host implementation, not the real platform.
package com.intellij.codeInsight.codeVision

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/** Computes the lenses of an editor (extension `codeInsight.codeVisionProvider`); the host shows and clicks them. */
interface CodeVisionProvider<T> {
    val id: String
    val name: String
    val groupId: String get() = id
    val relativeOrderings: List<CodeVisionRelativeOrdering>
    val defaultAnchor: CodeVisionAnchorKind

    /** Runs on the EDT before [computeCodeVision]; its result is handed to it. */
    fun precomputeOnUiThread(editor: Editor): T

    fun computeCodeVision(editor: Editor, uiData: T): CodeVisionState

    /** Prepares the editor of the settings page's preview. */
    fun preparePreview(editor: Editor, file: PsiFile) {}
}
