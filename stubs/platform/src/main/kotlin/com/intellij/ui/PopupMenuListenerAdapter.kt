// Stand-in for the IntelliJ Platform's PopupMenuListenerAdapter: a plain host implementation, not the real platform.
package com.intellij.ui

import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener

/** A [PopupMenuListener] with empty methods, to override only what is needed. */
abstract class PopupMenuListenerAdapter : PopupMenuListener {
    override fun popupMenuWillBecomeVisible(e: PopupMenuEvent) {}
    override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent) {}
    override fun popupMenuCanceled(e: PopupMenuEvent) {}
}
