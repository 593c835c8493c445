// Stand-in for the IntelliJ Platform's LightweightWindowEvent: a plain host implementation, not the real platform.
package com.intellij.openapi.ui.popup

/** The event passed to [JBPopupListener]: which popup or balloon, and whether it closed with OK. */
class LightweightWindowEvent @JvmOverloads constructor(private val window: Any, val isOk: Boolean = false) {
    fun asPopup(): JBPopup = window as JBPopup
    fun asBalloon(): Balloon = window as Balloon
}
