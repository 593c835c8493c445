/*
 * Reports the acceptance of one suggestion to the agent process as a command carrying a
 * single-element list with its uuid. Any exception is caught and logged as a warning with the
 * uuid, so callers never see a failure.
 */
package com.github.cyvotia.nes.service

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.DidAcceptNextEditSuggestionItemCommand
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * Sends telemetry when a NES suggestion is accepted by the user.
 */
internal fun CoroutineScope.sendAcceptedTelemetry(uuid: String) {
    try {
        // The uuid is wrapped in a list because the command takes a list of ids.
        CopilotAgentProcessService.getInstance()
            .executeCommand(DidAcceptNextEditSuggestionItemCommand(listOf(uuid)))

        Logger.getInstance(CoroutineScope::class.java).debug("Sent accepted telemetry for NES suggestion: $uuid")
    } catch (err: Exception) {
        Logger.getInstance(CoroutineScope::class.java).warn("Failed to send accepted telemetry for NES suggestion: $uuid", err)
    }
}
