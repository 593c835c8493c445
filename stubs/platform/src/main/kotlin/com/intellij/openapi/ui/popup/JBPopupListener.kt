// Stand-in for the IntelliJ Platform's JBPopupListener: a plain host implementation, not the real platform.
package com.intellij.openapi.ui.popup

/** Told before a popup shows and after it closes. */
interface JBPopupListener {
    fun beforeShown(event: LightweightWindowEvent) {}
    fun onClosed(event: LightweightWindowEvent) {}
}
