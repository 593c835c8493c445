/*
 * Sends one inlineChat.opened event per call, tagged with the entry point, file extension and
 * whether text was selected.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.mstelemetry.MsTelemetryService
import com.intellij.openapi.project.Project

/**
 * Telemetry tracking for inline chat feature.
 */
object InlineChatTelemetry {
    private const val INLINE_CHAT_OPENED = "inlineChat.opened"

    fun trackOpened(
        project: Project,
        entryPoint: InlineChatEntryPoint,
        fileExtension: String,
        hasSelection: Boolean,
    ) {
        // The selection flag is sent as the text "true" or "false", like the other string
        // properties.
        MsTelemetryService.getInstance()
            .event(INLINE_CHAT_OPENED, project)
            .withProperty("entryPoint", entryPoint.value)
            .withProperty("fileExtension", fileExtension)
            .withProperty("hasSelection", hasSelection.toString())
            .track()
    }
}
