// Stand-in for the IntelliJ Platform's DarculaComboBoxUI: a plain host implementation, not the real platform.
package com.intellij.ide.ui.laf.darcula.ui

import javax.swing.BorderFactory
import javax.swing.plaf.basic.BasicComboBoxUI

/** The basic combo box UI with an outlined border and a flat arrow button. */
open class DarculaComboBoxUI : BasicComboBoxUI() {
    override fun installDefaults() {
        super.installDefaults()
        comboBox.border = DarculaComboBoxBorder()
    }

    override fun createArrowButton(): javax.swing.JButton {
        val b = super.createArrowButton()
        b.border = BorderFactory.createEmptyBorder()
        b.isContentAreaFilled = false
        return b
    }
}
