// Stand-in for the IntelliJ Platform's DarculaButtonUI: a plain host implementation, not the real platform.
package com.intellij.ide.ui.laf.darcula.ui

import javax.swing.JComponent
import javax.swing.plaf.basic.BasicButtonUI

open class DarculaButtonUI : BasicButtonUI() {
    companion object {
        /** Client property marking a button as the default (primary) button. */
        const val DEFAULT_STYLE_KEY = "JButton.buttonType.default"
        @JvmStatic fun isDefaultButton(c: JComponent): Boolean = c.getClientProperty(DEFAULT_STYLE_KEY) == true
    }
}
