// Stand-in for the IntelliJ Platform's JBPasswordField: a plain host implementation, not the real platform.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.Graphics
import javax.swing.JPasswordField

open class JBPasswordField : JPasswordField() {
    private val statusText = StatusText(this)
    open fun getEmptyText(): StatusText = statusText
    fun setPasswordIsStored(stored: Boolean) { statusText.text = if (stored) "Password is stored" else "" }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (document.length == 0) statusText.paint(this, g)
    }
}
