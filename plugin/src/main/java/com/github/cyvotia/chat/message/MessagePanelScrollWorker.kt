package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.session.SessionController
import javax.swing.JScrollPane
import javax.swing.Timer

/**
 * While a reply of the session is running, keeps the message list scrolled to its end.
 */
class MessagePanelScrollWorker(
    private val controller: SessionController,
    private val scrollPane: JScrollPane,
    intervalMillis: Int = 100,
) {
    private val timer = Timer(intervalMillis) {
        if (!controller.chatSessionManager.isUnlocked(controller.session)) {
            val bar = scrollPane.verticalScrollBar
            bar.value = bar.maximum - bar.visibleAmount
        }
    }

    fun start(): MessagePanelScrollWorker {
        timer.start()
        return this
    }

    fun stop() {
        timer.stop()
    }
}
