/*
 * Sends next-edit suggestion telemetry by suggestion uuid. Shown and accepted events go through
 * extension functions run on the service's platform-supplied coroutine scope, while rejections go
 * straight to the completion service.
 */
package com.github.cyvotia.nes.service

import com.github.cyvotia.completions.CopilotCompletionService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/** Reports to the agent that a next-edit suggestion was shown, accepted or rejected. */
@Service(Service.Level.APP)
class NextEditSuggestionsTelemetryService(private val coroutineScope: CoroutineScope) {
    fun sendShown(uuid: String) = coroutineScope.sendShownTelemetry(uuid)

    fun sendAccepted(uuid: String) = coroutineScope.sendAcceptedTelemetry(uuid)

    /**
     * Wraps the single uuid in a list for the batch call.
     */
    fun sendRejected(uuid: String) = CopilotCompletionService.getInstance().sendRejectedTelemetryV2(listOf(uuid))

    companion object {
        @JvmStatic
        fun getInstance(): NextEditSuggestionsTelemetryService =
            ApplicationManager.getApplication().getService(NextEditSuggestionsTelemetryService::class.java)
    }
}
