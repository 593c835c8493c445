// Stand-in for the IntelliJ Platform's LafManager: a plain host implementation, not the real platform.
package com.intellij.ide.ui

import com.intellij.openapi.application.ApplicationManager
import javax.swing.LookAndFeel
import javax.swing.SwingUtilities
import javax.swing.UIManager

/** The look and feel in use; switching it updates all windows and tells [LafManagerListener.TOPIC]. */
open class LafManager protected constructor() {
    val currentLookAndFeel: LookAndFeel? get() = UIManager.getLookAndFeel()

    /** Switches to the look and feel class [className]. */
    fun setCurrentLookAndFeel(className: String) {
        UIManager.setLookAndFeel(className)
        updateUI()
    }

    /** Re-applies the look and feel to every window and tells the listeners. */
    fun updateUI() {
        for (w in java.awt.Window.getWindows()) SwingUtilities.updateComponentTreeUI(w)
        ApplicationManager.getApplication().messageBus.syncPublisher(LafManagerListener.TOPIC).lookAndFeelChanged(this)
    }

    companion object {
        private val manager = LafManager()
        @JvmStatic fun getInstance(): LafManager = manager
    }
}
