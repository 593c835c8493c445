/*
 * Decides whether completion may run while the IDE's completion lookup is open.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.editor.CompletionRequestType
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.editor.Editor

internal object LookupSupportGate : CopilotInlineCompletionGate {
    override fun isEnabled(editor: Editor, requestType: CompletionRequestType): Boolean {
        // Passes for forced or manual requests, or when settings allow showing alongside IDE
        // completions, or when no lookup is active. An automatic request with the setting off and
        // a lookup open is refused.
        return requestType.isForcedOrManual
                || CopilotApplicationSettings.settings().isShowIdeCompletions()
                || LookupManager.getActiveLookup(editor) == null
    }

    override fun isEnabled(request: InlineCompletionRequest): Boolean =
        isEnabled(request.editor, request.requestType)
}
