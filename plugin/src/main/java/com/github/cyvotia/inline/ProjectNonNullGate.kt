/*
 * Passes only for editors attached to a project; the request overload checks the request's editor.
 */
package com.github.cyvotia.inline

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.editor.Editor

internal object ProjectNonNullGate : CopilotInlineCompletionGate.RequestTypeAgnostic {
    override fun isEnabled(editor: Editor): Boolean = (editor.project != null)
    override fun isEnabled(request: InlineCompletionRequest): Boolean = isEnabled(request.editor)
}
