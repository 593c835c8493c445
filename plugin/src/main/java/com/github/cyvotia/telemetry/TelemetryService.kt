package com.github.cyvotia.telemetry

import com.intellij.openapi.application.ApplicationManager

/**
 * Usage events of the plugin. The implementation registered in plugin.xml ([EnablingTelemetryService]) picks
 * the delegate that gets them.
 */
interface TelemetryService {
    fun track(name: String, properties: Map<String, String>)

    companion object {
        @JvmStatic
        fun getInstance(): TelemetryService = ApplicationManager.getApplication().getService(TelemetryService::class.java)
    }
}
