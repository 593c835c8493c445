/*
 * Moves a scroll pane's vertical scroll bar to the bottom, computed as its maximum minus the bar's
 * own height.
 */
package com.github.cyvotia.ui.manager

import com.intellij.openapi.application.ApplicationManager
import javax.swing.JScrollPane

open class ScrollingManager(private val scrollPane: JScrollPane) {
    fun scrollToBottom() {
        scrollPane.verticalScrollBar.value =
            scrollPane.verticalScrollBar.maximum - scrollPane.verticalScrollBar.height
        // Repeats after already queued events, so a maximum changed by pending layout is picked
        // up.
        ApplicationManager.getApplication().invokeLater {
            scrollPane.verticalScrollBar.value =
                scrollPane.verticalScrollBar.maximum - scrollPane.verticalScrollBar.height
        }
    }
}
