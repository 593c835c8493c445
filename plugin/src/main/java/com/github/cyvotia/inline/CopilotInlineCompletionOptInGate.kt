/*
 * Lets inline completion through only for editors that CopilotEditorSupport reports as supporting
 * completions, whatever the request type.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.editor.CopilotEditorSupport
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.editor.Editor

/**
 * Request type agnostic opt-in gate.
 */
internal object CopilotInlineCompletionOptInGate : CopilotInlineCompletionGate.RequestTypeAgnostic {
    override fun isEnabled(editor: Editor): Boolean = CopilotEditorSupport.isEditorCompletionsSupported(editor)

    /**
     * Delegates to the editor overload, so a request is judged only by its editor.
     */
    override fun isEnabled(request: InlineCompletionRequest): Boolean = isEnabled(request.editor)

}
