/*
 * Holds constant string event names for telemetry, covering settings changes, context menu display
 * and clicks, and terminal command or output errors.
 */
package com.github.cyvotia.settings

object TelemetryEventNames {
    /**
     * The event name for settings change tracking.
     */
    const val SETTINGS_CHANGED_EVENT = "settings.changed"

    /**
     * The three context menu names each keep a distinct dotted string, so the menu shown, an
     * action shown and an action clicked stay separate events.
     */
    const val CONTEXT_MENU_ACTION_CLICKED = "context.menu.action.clicked"

    const val CONTEXT_MENU_ACTION_SHOWN = "context.menu.action.shown"

    const val CONTEXT_MENU_SHOWN = "context.menu.shown"

    const val TERMINAL_HAS_RUNNING_COMMANDS_ERROR = "terminal.hasRunningCommands.error"

    const val TERMINAL_OUTPUT_ID_MISMATCH = "terminal.getOutput.idMismatch"
}
