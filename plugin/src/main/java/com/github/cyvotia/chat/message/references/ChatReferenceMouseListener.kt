/*
 * Adds click and hover behaviour to one ChatReferenceComponent: a click passes the component to
 * the callback, and hovering toggles an opaque highlight background, applied on the event thread.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.platform.utils.runOnEdt
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.update

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

class ChatReferenceMouseListener(
    private val onClick: (ChatReferenceComponent) -> Unit,
    private val component: ChatReferenceComponent,
) :
    MouseAdapter() {
    override fun mouseClicked(e: MouseEvent?) = onClick(component)

    override fun mouseEntered(e: MouseEvent?) = runOnEdt {
        component.isOpaque = true
        component.background = Style.Colors.multiUIGrey3
        component.update()
    }

    override fun mouseExited(e: MouseEvent?) = runOnEdt {
        // Turning opacity off and clearing the background lets the parent paint through again.
        component.isOpaque = false
        component.background = null
        component.update()
    }

}
