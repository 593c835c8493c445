/*
 * Holds the telemetry event name constant used for settings changes.
 */
package com.github.cyvotia.settings

object TelemetryEventNames {
    const val SETTINGS_CHANGED_EVENT = "settings.changed"
}
