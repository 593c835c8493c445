/*
 * Decides whether an inline completion may proceed by requiring every gate in a fixed list to
 * approve. There are two entry points. One takes an editor and a request type, for callers that
 * have no request yet. The other takes an event, converts it to a request and checks each gate
 * against that request. RequestTypeAgnostic lets a gate ignore the request type by answering from
 * the editor alone.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.editor.CompletionRequestType
import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.editor.Editor

interface CopilotInlineCompletionGate {

    fun isEnabled(editor: Editor, requestType: CompletionRequestType): Boolean

    fun isEnabled(request: InlineCompletionRequest): Boolean

    interface RequestTypeAgnostic : CopilotInlineCompletionGate {
        fun isEnabled(editor: Editor): Boolean

        /**
         * Drops the request type, so an agnostic gate gives the same answer for Manual, Automatic
         * and Forced checks.
         */
        override fun isEnabled(editor: Editor, requestType: CompletionRequestType): Boolean =
            isEnabled(editor)
    }

    companion object {
        /**
         * Gates to check if a request to complete a document should be allowed.
         *
         * A gate returns true if the request is allowed to complete the document.
         */
        private val gates: List<CopilotInlineCompletionGate> = listOf(
            CopilotCompletionAvailableGate,
            CopilotInlineCompletionOptInGate,
            CopilotInlineCompletionSettingsGate,
            CopilotStatusServiceGate,
            ProjectNonNullGate,
            SkipDuplicateRequestGate,
            LookupSupportGate,
            BlackListedCommandGate,
            EditorStateGate,
            GitHubAuthenticationGate,
        )

        /**
         * all() stops at the first gate that returns false, so gates later in the list are not
         * consulted once an earlier one refuses.
         */
        fun isEnabled(editor: Editor, requestType: CompletionRequestType): Boolean =
            gates.all { it.isEnabled(editor, requestType) }

        /**
         * A null request counts as refusal. For example, a Cycling event in an editor with no
         * project yields false before any gate runs.
         */
        fun isEnabled(event: InlineCompletionEvent): Boolean =
            event.toRequest()?.let { request ->
                gates.all {
                    it.isEnabled(request)
                }
            } ?: false
    }
}
