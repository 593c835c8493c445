// Stand-in for the IntelliJ Platform's ComponentPopupBuilderImpl: a plain host implementation, not the real platform.
package com.intellij.ui.popup

import com.intellij.openapi.ui.popup.ComponentPopupBuilder
import com.intellij.openapi.ui.popup.IconButton
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.Computable
import java.awt.Dimension
import javax.swing.JComponent

class ComponentPopupBuilderImpl(private val component: JComponent, private val preferredFocus: JComponent?) : ComponentPopupBuilder {
    private val o = PopupOptions()
    override fun setTitle(title: String?) = apply { o.title = title }
    override fun setResizable(resizable: Boolean) = apply { o.resizable = resizable }
    override fun setMovable(movable: Boolean) = apply { o.movable = movable }
    override fun setRequestFocus(requestFocus: Boolean) = apply { o.requestFocus = requestFocus }
    override fun setFocusable(focusable: Boolean) = apply { o.focusable = focusable }
    override fun setShowBorder(show: Boolean) = apply { o.showBorder = show }
    override fun setShowShadow(show: Boolean) = apply { o.showShadow = show }
    override fun setCancelOnClickOutside(cancel: Boolean) = apply { o.cancelOnClickOutside = cancel }
    override fun setCancelOnOtherWindowOpen(cancel: Boolean) = apply { o.cancelOnOtherWindowOpen = cancel }
    override fun setCancelOnWindowDeactivation(cancel: Boolean) = apply { o.cancelOnWindowDeactivation = cancel }
    override fun setCancelKeyEnabled(enabled: Boolean) = apply { o.cancelKeyEnabled = enabled }
    override fun setMinSize(minSize: Dimension?) = apply { o.minSize = minSize }
    override fun setCancelCallback(shouldProceed: Computable<Boolean>) = apply { o.cancelCallback = shouldProceed }
    override fun setCancelButton(button: IconButton) = apply { o.cancelButton = button }
    override fun addListener(listener: JBPopupListener) = apply { o.listeners += listener }
    override fun createPopup(): JBPopup = AbstractPopup(component, preferredFocus, o)
}
