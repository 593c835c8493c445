// Stand-in for the IntelliJ Platform's Balloon: a plain host implementation, not the real platform.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.ui.awt.RelativePoint
import java.awt.Dimension
import javax.swing.JComponent

/** A small tooltip-like window pointing at a place on screen. */
interface Balloon : Disposable {
    enum class Position { below, above, atLeft, atRight }

    fun show(target: RelativePoint, preferredPosition: Position)
    fun showInCenterOf(component: JComponent)
    fun hide()
    fun hide(ok: Boolean)
    val isDisposed: Boolean
    val preferredSize: Dimension
    fun addListener(listener: JBPopupListener)
    fun revalidate() {}
    fun setAnimationEnabled(enabled: Boolean) {}
}
