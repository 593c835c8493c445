// Stand-in for the IntelliJ Platform's ValidationInfoBuilder: a plain host implementation, not the real platform.
package com.intellij.ui.layout

import com.intellij.openapi.ui.ValidationInfo
import javax.swing.JComponent

/** Receiver of validation lambdas: error("...") / warning("...") make a ValidationInfo for [component]. */
open class ValidationInfoBuilder(val component: JComponent) {
    fun error(message: String): ValidationInfo = ValidationInfo(message, component)
    fun warning(message: String): ValidationInfo = ValidationInfo(message, component).asWarning()
}
