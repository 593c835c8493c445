/*
 * Refuses automatic requests when the document has not changed since the editor's last request.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.editor.CompletionRequestType
import com.github.cyvotia.editor.CopilotEditorUtil
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.editor.Editor

internal object SkipDuplicateRequestGate : CopilotInlineCompletionGate {
    override fun isEnabled(editor: Editor, requestType: CompletionRequestType): Boolean {
        // Forced or manual requests always pass. An editor with no stored last request also
        // passes.
        if (requestType.isForcedOrManual) {
            return true
        }

        val document = editor.document
        val lastRequest = CopilotInlineCompletionState.getLastEditorRequest(editor) ?: return true

        // Passes while cycling is in progress, or when the stored modification sequence differs
        // from the document's current stamp. An equal stamp means the document is unchanged, so
        // the request is refused.
        return CopilotInlineCompletionState.isProcessingCycling(editor)
                || lastRequest.documentModificationSequence != CopilotEditorUtil.getDocumentModificationStamp(document)
    }

    override fun isEnabled(request: InlineCompletionRequest): Boolean =
        isEnabled(request.editor, request.requestType)
}
