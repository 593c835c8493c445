/*
 * reportException logs the exception together with its properties and restart count, then builds
 * one telemetry command. The command's origin is the class of the top stack frame, and its
 * properties gain a restartAttempts entry. A failure to deliver is only logged at debug level.
 */
package com.github.cyvotia.telemetry

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.TelemetryExceptionCommand
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger

/**
 * Reports exceptions of the plugin: each is written to the IDE log and sent to the agent's error telemetry
 * ("telemetry/exception"), which is lost when no agent runs.
 */
@Service(Service.Level.APP)
class ErrorReportService {
    fun reportException(exception: Throwable, properties: Map<String, String>, restartAttempts: Int) {
        LOG.warn("exception reported (restart attempts $restartAttempts, $properties)", exception)
        // An exception with an empty stack trace uses its own class name as the origin.
        val origin = exception.stackTrace.firstOrNull()?.className ?: exception.javaClass.name
        // The right side of + wins, so restartAttempts replaces any caller property of the same
        // name.
        val command = TelemetryExceptionCommand(origin, exception.stackTraceToString(), properties + ("restartAttempts" to restartAttempts.toString()))
        // A call that throws and a promise that errors later both end in a debug log, so a failed
        // send does not propagate to the caller.
        runCatching { CopilotAgentProcessService.getInstance().executeCommand(command) }
            .onSuccess { promise -> promise.onError { LOG.debug("exception report not sent", it) } }
            .onFailure { LOG.debug("exception report not sent", it) }
    }

    companion object {
        private val LOG = Logger.getInstance(ErrorReportService::class.java)

        @JvmStatic
        fun getInstance(): ErrorReportService = ApplicationManager.getApplication().getService(ErrorReportService::class.java)
    }
}
