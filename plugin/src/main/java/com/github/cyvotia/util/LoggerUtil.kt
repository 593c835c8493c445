package com.github.cyvotia.util

import com.github.cyvotia.telemetry.ErrorReportService
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import java.util.function.Consumer

/**
 * Logging helpers shared by the agent link and the services.
 */
object LoggerUtil {
    private val LOG = Logger.getInstance(LoggerUtil::class.java)

    /** For promise onError: logs the failure at debug level. */
    @JvmField
    val LogAsDebug: Consumer<Throwable> = Consumer { LOG.debug("request failed", it) }

    /**
     * Logs an error with its attachments and reports it to the agent's error telemetry.
     */
    @JvmStatic
    fun errorAndSecureTelemetry(logger: Logger, message: String, throwable: Throwable, vararg attachments: Attachment) {
        logger.error(message, throwable, *attachments)
        ErrorReportService.getInstance().reportException(throwable, mapOf("message" to message), 0)
    }
}
