package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.session.SessionController

import java.awt.Component
import java.awt.event.MouseEvent

/**
 * An instance in response to drag events.
 * @param dragType Type of dragging taking place.
 * @param source Source of the drag event.
 * @param mouseEvent MouseEvent that triggered this.
 * @param sessionController the [SessionController] responsible for the interaction.
 */
data class DragEvent(val dragType: DragEventType, val source: Component, val mouseEvent: MouseEvent, val sessionController: SessionController? = null)
