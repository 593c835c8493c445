// Stand-in for the IntelliJ Platform's InlayHintsUtils: a plain host implementation, not the real platform.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.codeVision.CodeVisionState
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable

object InlayHintsUtils {
    /** Runs [computable] in a read action. */
    @JvmStatic
    fun computeCodeVisionUnderReadAction(computable: () -> CodeVisionState): CodeVisionState =
        ApplicationManager.getApplication().runReadAction(Computable { computable() })
}
