// Stand-in for the IntelliJ Platform's IdeFocusManager: a plain host implementation, not the real platform.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.util.concurrent.CompletableFuture

open class IdeFocusManager {
    fun requestFocus(c: Component, forced: Boolean): CompletableFuture<Void?> {
        val f = CompletableFuture<Void?>()
        javax.swing.SwingUtilities.invokeLater { c.requestFocusInWindow(); f.complete(null) }
        return f
    }

    fun requestFocusInProject(c: Component, project: Project?) { requestFocus(c, false) }

    val focusOwner: Component? get() = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

    /**
     * This only queues the runnable on the Swing event thread, while the platform waits for
     * pending focus requests first.
     */
    fun doWhenFocusSettlesDown(runnable: Runnable) = javax.swing.SwingUtilities.invokeLater(runnable)

    fun getLastFocusedFor(window: java.awt.Window?): Component? = window?.mostRecentFocusOwner

    val lastFocusedFrame: IdeFrame?
        get() = generateSequence(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow) { it.owner }
            .filterIsInstance<IdeFrame>().firstOrNull()

    companion object {
        private val instance = IdeFocusManager()

        @JvmStatic
        fun getInstance(project: Project?): IdeFocusManager = instance

        @JvmStatic
        fun getGlobalInstance(): IdeFocusManager = instance

        @JvmStatic
        fun findInstance(): IdeFocusManager = instance
    }
}
