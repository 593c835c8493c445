package com.github.cyvotia.telemetry

/** Drops every event: the delegate in CI, in tests and when the user turned telemetry off. */
class NoopTelemetryService : TelemetryService {
    override fun track(name: String, properties: Map<String, String>) {
    }
}
