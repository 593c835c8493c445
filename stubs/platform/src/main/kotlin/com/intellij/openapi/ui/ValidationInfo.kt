// Stand-in for the IntelliJ Platform's ValidationInfo: a plain host implementation, not the real platform.
package com.intellij.openapi.ui

import javax.swing.JComponent

/** A validation problem: its message and the component it is about. */
class ValidationInfo @JvmOverloads constructor(@JvmField val message: String, @JvmField val component: JComponent? = null) {
    @JvmField var warning: Boolean = false
    @JvmField var okEnabled: Boolean = false
    fun asWarning(): ValidationInfo = apply { warning = true }
    fun withOKEnabled(): ValidationInfo = apply { okEnabled = true }
    override fun toString(): String = message
}
