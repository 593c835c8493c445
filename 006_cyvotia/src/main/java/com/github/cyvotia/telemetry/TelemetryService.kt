package com.github.cyvotia.telemetry

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger

/**
 * Usage events of the plugin. No telemetry leaves this build: events are written to the IDE log at debug level.
 */
@Service(Service.Level.APP)
class TelemetryService {
    fun track(name: String, properties: Map<String, String>) {
        LOG.debug("telemetry event $name $properties")
    }

    companion object {
        private val LOG = Logger.getInstance(TelemetryService::class.java)

        @JvmStatic
        fun getInstance(): TelemetryService = ApplicationManager.getApplication().getService(TelemetryService::class.java)
    }
}
