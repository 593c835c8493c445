package com.github.cyvotia.ui.manager

import com.intellij.openapi.application.ApplicationManager
import javax.swing.JScrollPane

/**
 * An entity responsible for managing scrolling tasks in complex UI.
 */
open class ScrollingManager(private val scrollPane: JScrollPane) {
    /**
     * Scrolls to the bottom.
     */
    fun scrollToBottom() {
        // Deferred to the UI thread so layout still pending from this event can update the maximum
        // before the value is set.
        ApplicationManager.getApplication().invokeLater {
            this.scrollPane.verticalScrollBar.value = this.scrollPane.verticalScrollBar.maximum - this.scrollPane.verticalScrollBar.height
        }
    }
}
