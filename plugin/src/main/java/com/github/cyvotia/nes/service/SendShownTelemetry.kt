/*
 * Reports that a suggestion was shown by sending a notification, not a command, to the agent
 * process. Any exception is caught and logged as a warning with the uuid, so callers are never
 * interrupted.
 */
package com.github.cyvotia.nes.service

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.DidShowInlineEditCommand
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * Sends telemetry when a NES suggestion is shown to the user.
 */
internal fun CoroutineScope.sendShownTelemetry(uuid: String) {
    try {
        CopilotAgentProcessService.getInstance().executeNotification(DidShowInlineEditCommand(uuid))

        Logger.getInstance(CoroutineScope::class.java).debug("Sent shown telemetry for NES suggestion: $uuid")
    } catch (err: Exception) {
        Logger.getInstance(CoroutineScope::class.java).warn("Failed to send shown telemetry for NES suggestion: $uuid", err)
    }
}
