/*
 * Reports Copilot completion telemetry through the completion service as the inline session moves
 * through its events. A show sends a shown event once per variant index, tracked in the shared
 * per-editor state. An insert reports a whole acceptance with the inserted length, and a change
 * reports a partial acceptance only when the stored status is next word or next line. A hide, when
 * the shared state allows it, reports rejection for the UUIDs of all variants that are in the
 * computed state. Each handler looks up the UUID from the session's variant or context and sends
 * nothing if any step yields null.
 */
package com.github.cyvotia.inline.listeners

import com.github.cyvotia.completions.CopilotCompletionService
import com.github.cyvotia.editor.CopilotApplyInlayStrategy
import com.github.cyvotia.inline.CopilotInlineCompletionState
import com.github.cyvotia.inline.CopilotInlineCompletionVariantState
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.openapi.editor.Editor

/**
 * Listener responsible for collecting Copilot inline completion telemetry data.
 *
 * This class handles telemetry events for shown, accepted, and rejected suggestions.
 */
class CopilotInlineCompletionTelemetryListener(
    private val editor: Editor,
) : CopilotInlineCompletionEventAdapter(editor) {

    override fun onShow(event: InlineCompletionEventType.Show) {
        // The first-shown check stops a variant that is shown again from sending a duplicate shown
        // event.
        if (CopilotInlineCompletionState.isVariantFirstShown(editor, event.variantIndex)) {
            InlineCompletionSession.getOrNull(editor)
                ?.capture()
                ?.variants
                ?.get(event.variantIndex)
                ?.let { variant ->
                    CopilotInlineCompletionVariantState.getRawCompletion(variant)?.uuid
                }
                ?.let { uuid ->
                    sendShownTelemetry(uuid)
                }

            // The variant is marked even when no UUID was found, so a variant without a raw
            // completion is never looked up again.
            CopilotInlineCompletionState.markVariantAsShown(editor, event.variantIndex)
        }

        super.onShow(event)
    }

    override fun onInsert(event: InlineCompletionEventType.Insert) {
        // The accepted length is the length of the context's text to insert, or 0 when no session
        // or context is available at that point.
        InlineCompletionSession.getOrNull(editor)?.let { session ->
            CopilotInlineCompletionVariantState.getRawCompletion(session.context)?.uuid?.let { uuid ->
                val length =
                    InlineCompletionSession.getOrNull(session.editor)?.context?.textToInsert()?.length
                        ?: 0
                sendAcceptedTelemetry(uuid, length)
            }
        }
        super.onInsert(event)
    }

    override fun onChange(event: InlineCompletionEventType.Change) {
        InlineCompletionSession.getOrNull(editor)?.let { session ->
            session.capture()?.variants
                ?.get(event.variantIndex)
                ?.let { variant ->
                    CopilotInlineCompletionVariantState.getRawCompletion(variant)?.uuid
                }
                ?.let { uuid ->
                    val status = CopilotInlineCompletionState.getPartialAcceptStatus(session.editor)
                    // The event's lengthChange is passed as the accepted length for this partial
                    // acceptance.
                    sendAcceptedTelemetry(uuid, status, event.lengthChange)
                }
        }
        super.onChange(event)
    }

    override fun onHide(event: InlineCompletionEventType.Hide) {
        // When the shared state does not allow it, nothing is sent, but the base handler still
        // runs.
        if (CopilotInlineCompletionState.shouldSendRejectedTelemetry(editor))
            InlineCompletionSession.getOrNull(editor)?.let { session ->
                session.capture()?.variants
                    ?.filter { it.state == InlineCompletionVariant.Snapshot.State.COMPUTED }
                    ?.mapNotNull { variant ->
                        CopilotInlineCompletionVariantState.getRawCompletion(variant)?.uuid
                    }
                    ?.let { uuids ->
                        sendRejectedTelemetry(uuids)
                    }
            }
        super.onHide(event)
    }

    private fun sendShownTelemetry(uuid: String) {
        CopilotCompletionService.getInstance().sendShownTelemetryV2(uuid)
    }

    private fun sendAcceptedTelemetry(uuid: String, acceptedLength: Int) {
        CopilotCompletionService.getInstance().sendAcceptedTelemetryV2(
            uuid,
            CopilotApplyInlayStrategy.WHOLE,
            acceptedLength
        )
    }

    private fun sendAcceptedTelemetry(
        uuid: String,
        status: CopilotInlineCompletionState.PartialAcceptStatus,
        acceptedLength: Int
    ) {
        // Any other status returns early, so changes not caused by a partial accept send no
        // telemetry.
        val strategy =
            when (status) {
                CopilotInlineCompletionState.PartialAcceptStatus.NEXT_WORD -> CopilotApplyInlayStrategy.NEXT_WORD
                CopilotInlineCompletionState.PartialAcceptStatus.NEXT_LINE -> CopilotApplyInlayStrategy.NEXT_LINE
                else -> return
            }
        CopilotCompletionService.getInstance().sendAcceptedTelemetryV2(uuid, strategy, acceptedLength)
    }

    private fun sendRejectedTelemetry(uuids: List<String>) {
        CopilotCompletionService.getInstance().sendRejectedTelemetryV2(uuids)
    }
}
