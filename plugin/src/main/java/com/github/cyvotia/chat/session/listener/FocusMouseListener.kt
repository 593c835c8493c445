/*
 * Gives a component keyboard focus whenever it is clicked.
 */
package com.github.cyvotia.chat.session.listener

import com.intellij.openapi.application.ApplicationManager

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JComponent

class FocusMouseListener(private val component: JComponent) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        // invokeLater defers the focus request until after the click's own event handling.
        ApplicationManager.getApplication().invokeLater {
            component.requestFocusInWindow()
        }
    }
}
