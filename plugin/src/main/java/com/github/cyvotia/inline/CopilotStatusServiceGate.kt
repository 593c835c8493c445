/*
 * Blocks inline completion whenever CopilotStatusService reports that client requests are
 * disabled, and writes a debug log line on each refusal. Both overrides ignore their argument, so
 * every editor and request gets the same answer.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.status.CopilotStatusService
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor

internal object CopilotStatusServiceGate : CopilotInlineCompletionGate.RequestTypeAgnostic {
    private fun isEnabled(): Boolean {
        val clientRequestsDisabled = CopilotStatusService.isClientRequestsDisabled()
        if (clientRequestsDisabled) {
            thisLogger().debug("completions disabled because this plugin version is incompatible with the GitHub Copilot server")
        }
        return !clientRequestsDisabled
    }

    override fun isEnabled(editor: Editor): Boolean = isEnabled()
    override fun isEnabled(request: InlineCompletionRequest): Boolean = isEnabled()
}
