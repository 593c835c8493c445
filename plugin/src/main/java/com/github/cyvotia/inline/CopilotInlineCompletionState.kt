/*
 * Keeps Copilot's inline completion state for each editor in the editor's user data. The state is
 * created lazily on first access through get, and remove discards it so that the next access
 * starts fresh. The companion functions are the only way in. They track the last request, a
 * one-way cycling progression, the kind of partial accept during a wrapped action, which variant
 * indices have been shown, and whether escape handling is in progress.
 */
package com.github.cyvotia.inline

import com.github.cyvotia.request.EditorRequest
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

internal class CopilotInlineCompletionState {
    private var cyclingStatus = CyclingStatus.NOT_STARTED
    private var lastEditorRequest: EditorRequest? = null
    private var partialAcceptStatus = PartialAcceptStatus.NOT_SET
    /**
     * Shown indices are never removed one by one; they go only with the whole state through
     * remove.
     */
    private var variantShownSet = mutableSetOf<Int>()
    private var isEscapePressed = false

    internal enum class CyclingStatus {
        NOT_STARTED,
        PROCESSING,
        COMPLETED
    }

    internal enum class PartialAcceptStatus {
        NOT_SET,
        NEXT_WORD,
        NEXT_LINE
    }

    companion object {
        private val KEY: Key<CopilotInlineCompletionState> = Key.create("copilot.inline.completion.state")

        fun get(editor: Editor): CopilotInlineCompletionState {
            var state = editor.getUserData(KEY)
            if (state == null) {
                state = CopilotInlineCompletionState()
                editor.putUserData(KEY, state)
            }
            return state
        }

        fun remove(editor: Editor) {
            editor.putUserData(KEY, null)
        }

        fun getLastEditorRequest(editor: Editor): EditorRequest? {
            return get(editor).lastEditorRequest
        }

        fun setLastEditorRequest(editor: Editor, request: EditorRequest) {
            get(editor).lastEditorRequest = request
        }

        fun isProcessingCycling(editor: Editor): Boolean {
            return get(editor).cyclingStatus == CyclingStatus.PROCESSING
        }

        /**
         * Tries to change the status to [CyclingStatus.PROCESSING] if it was not started.
         * @return true if the status has been changed, false otherwise.
         */
        fun tryStartCycling(editor: Editor): Boolean = get(editor).run {
            // Only the first call after creation or remove wins: NOT_STARTED becomes PROCESSING
            // once, and every later call returns false, including after COMPLETED.
            if (cyclingStatus == CyclingStatus.NOT_STARTED) {
                cyclingStatus = CyclingStatus.PROCESSING
                true
            } else {
                false
            }
        }

        /**
         * Marks cycling as completed.
         */
        fun completeCycling(editor: Editor) {
            get(editor).run {
                cyclingStatus = CyclingStatus.COMPLETED
            }
        }

        /**
         * Changes the status of [editor] to [status] while executing the [block].
         */
        fun withPartialAccepting(editor: Editor, status: PartialAcceptStatus, block: () -> Unit) {
            get(editor).run {
                try {
                    partialAcceptStatus = status
                    block()
                } finally {
                    // Resets to NOT_SET rather than to the earlier value, so in nested calls the
                    // status is cleared as soon as the inner call finishes.
                    partialAcceptStatus = PartialAcceptStatus.NOT_SET
                }
            }
        }

        /**
         * Returns the state of partial accepting that was set by [withPartialAccepting]
         */
        fun getPartialAcceptStatus(editor: Editor): PartialAcceptStatus {
            return get(editor).partialAcceptStatus
        }

        fun isVariantFirstShown(editor: Editor, variantIndex: Int): Boolean =
            !get(editor).variantShownSet.contains(variantIndex)

        fun markVariantAsShown(editor: Editor, variantIndex: Int) {
            get(editor).variantShownSet.add(variantIndex)
        }

        fun withEscapePressed(editor: Editor, block: () -> Unit) = get(editor).run {
            // Unlike partial accepting, this restores the previous flag, so nested calls leave an
            // outer true in place.
            val origin = isEscapePressed
            try {
                isEscapePressed = true
                block()
            } finally {
                isEscapePressed = origin
            }
        }

        fun shouldSendRejectedTelemetry(editor: Editor) = get(editor).run {
            // True inside withEscapePressed or whenever cycling is not PROCESSING. For example,
            // PROCESSING without escape gives false, and COMPLETED without escape gives true.
            isEscapePressed || cyclingStatus != CyclingStatus.PROCESSING
        }
    }
}
