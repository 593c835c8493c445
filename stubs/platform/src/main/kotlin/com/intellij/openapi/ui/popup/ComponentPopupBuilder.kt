// Stand-in for the IntelliJ Platform's ComponentPopupBuilder: a plain host implementation, not the real platform.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Computable
import java.awt.Dimension
import javax.swing.JComponent

/** Collects the settings of a popup around one component; [createPopup] makes it. */
interface ComponentPopupBuilder {
    fun setTitle(title: String?): ComponentPopupBuilder
    fun setResizable(resizable: Boolean): ComponentPopupBuilder
    fun setMovable(movable: Boolean): ComponentPopupBuilder
    fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder
    fun setFocusable(focusable: Boolean): ComponentPopupBuilder
    fun setShowBorder(show: Boolean): ComponentPopupBuilder
    fun setShowShadow(show: Boolean): ComponentPopupBuilder
    fun setCancelOnClickOutside(cancel: Boolean): ComponentPopupBuilder
    fun setCancelOnOtherWindowOpen(cancel: Boolean): ComponentPopupBuilder
    fun setCancelOnWindowDeactivation(cancel: Boolean): ComponentPopupBuilder
    fun setCancelKeyEnabled(enabled: Boolean): ComponentPopupBuilder
    fun setMinSize(minSize: Dimension?): ComponentPopupBuilder
    fun setCancelCallback(shouldProceed: Computable<Boolean>): ComponentPopupBuilder
    fun setCancelButton(button: IconButton): ComponentPopupBuilder
    fun addListener(listener: JBPopupListener): ComponentPopupBuilder
    fun createPopup(): JBPopup
}
