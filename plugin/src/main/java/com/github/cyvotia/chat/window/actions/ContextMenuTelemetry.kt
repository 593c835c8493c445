/*
 * Sends telemetry events for context-menu actions, tagging each with the action name and the
 * event's place.
 */
package com.github.cyvotia.chat.window.actions

import com.github.cyvotia.mstelemetry.MsTelemetryService
import com.intellij.openapi.actionSystem.AnActionEvent

/** Tracks the editor context-menu and floating-toolbar actions being shown and clicked. */
object ContextMenuTelemetry {
    fun trackActionShown(event: AnActionEvent, action: String, item: Map<String, String>? = null) {
        track("contextMenu.actionShown", event, action, item)
    }

    fun trackActionClicked(event: AnActionEvent, action: String, item: Map<String, String>? = null) {
        track("contextMenu.actionClicked", event, action, item)
    }

    private fun track(name: String, event: AnActionEvent, action: String, item: Map<String, String>?) {
        // With a project, the event is built for it; with none, an event without a project is
        // built instead.
        val builder = event.project?.let { MsTelemetryService.getInstance().event(name, it) }
            ?: MsTelemetryService.getInstance().event(name)
        // The properties from item are added after action and place; a null item is passed on as
        // it is.
        builder.withProperty("action", action)
            .withProperty("place", event.place)
            .withProperties(item)
            .track()
    }
}
