package com.github.cyvotia.telemetry

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger

/**
 * Reports exceptions of the plugin. No reports leave this build: they are written to the IDE log.
 */
@Service(Service.Level.APP)
class ErrorReportService {
    fun reportException(exception: Throwable, properties: Map<String, String>, restartAttempts: Int) {
        LOG.warn("exception reported (restart attempts $restartAttempts, $properties)", exception)
    }

    companion object {
        private val LOG = Logger.getInstance(ErrorReportService::class.java)

        @JvmStatic
        fun getInstance(): ErrorReportService = ApplicationManager.getApplication().getService(ErrorReportService::class.java)
    }
}
