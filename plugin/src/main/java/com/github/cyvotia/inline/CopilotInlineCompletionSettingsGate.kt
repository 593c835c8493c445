/*
 * Decides from application settings and the file whether inline completions may run. Forced and
 * manual requests always pass. Other requests need the global completions setting turned on and
 * Copilot enabled for the file.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.editor.CompletionRequestType
import com.github.cyvotia.platform.utils.getPsiFile
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiFile
import com.intellij.util.application

/**
 * Simple gate to verify if inline completions are enabled in settings.
 */
internal object CopilotInlineCompletionSettingsGate : CopilotInlineCompletionGate {
    private fun isEnabled(file: PsiFile, requestType: CompletionRequestType): Boolean {
        // inline completions are always enabled for forced and manual requests, even if the setting is turned off
        if (requestType.isForcedOrManual()) return true

        if (!CopilotApplicationSettings.settings().enableCompletions) {
            return false
        }

        return CopilotApplicationSettings.isCopilotEnabled(file)
    }

    override fun isEnabled(editor: Editor, requestType: CompletionRequestType): Boolean =
        application.runReadAction(Computable {
            val file = editor.getPsiFile() ?: return@Computable false
            isEnabled(file, requestType)
        })

    override fun isEnabled(request: InlineCompletionRequest): Boolean =
        isEnabled(request.file, request.requestType)
}
