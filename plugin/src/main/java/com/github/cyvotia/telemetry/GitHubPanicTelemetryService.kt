package com.github.cyvotia.telemetry

import com.intellij.openapi.diagnostic.Logger

/** The delegate when telemetry is on. No telemetry leaves this build: events are written to the IDE log at debug level. */
class GitHubPanicTelemetryService : TelemetryService {
    override fun track(name: String, properties: Map<String, String>) {
        LOG.debug("telemetry event $name $properties")
    }

    companion object {
        private val LOG = Logger.getInstance(GitHubPanicTelemetryService::class.java)
    }
}
