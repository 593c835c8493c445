// Stand-in for the IntelliJ Platform's JBPopup: a plain host implementation, not the real platform.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.ui.awt.RelativePoint
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import javax.swing.JComponent

/** A popup window holding one component; the host shows it as an undecorated window. */
interface JBPopup : Disposable {
    val content: JComponent
    val isVisible: Boolean
    val isDisposed: Boolean
    val isFocused: Boolean
    val size: Dimension
    fun setSize(size: Dimension)
    val locationOnScreen: Point
    fun setLocation(screenPoint: Point)
    fun setMinimumSize(size: Dimension?)
    fun pack(width: Boolean, height: Boolean)
    fun setRequestFocus(requestFocus: Boolean)

    fun show(point: RelativePoint)
    fun show(owner: Component)
    fun showInScreenCoordinates(owner: Component, point: Point)
    fun showInBestPositionFor(editor: Editor)
    fun showInBestPositionFor(dataContext: DataContext)
    fun showUnderneathOf(owner: Component)
    fun showInCenterOf(component: Component)
    fun showInFocusCenter()

    fun addListener(listener: JBPopupListener)
    fun removeListener(listener: JBPopupListener)
    fun cancel()
    fun closeOk(e: java.awt.event.InputEvent?)
    fun canClose(): Boolean
    fun moveToFitScreen()
    fun setUiVisible(visible: Boolean)
}
