package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.message.codeblock.DragEventType
import com.github.cyvotia.chat.session.SessionController

import java.awt.Component
import java.awt.event.MouseEvent

/**
 * Wrapper for a drag event.
 *
 * @property dragType The type of the drag event.
 * @property source The source component of the drag event.
 * @property mouseEvent The mouse event of the drag event.
 * @property sessionController The session controller where the drag event happened, if any.
 */
data class DragEvent(
    val dragType: DragEventType,
    val source: Component,
    val mouseEvent: MouseEvent,
    val sessionController: SessionController? = null,
)
