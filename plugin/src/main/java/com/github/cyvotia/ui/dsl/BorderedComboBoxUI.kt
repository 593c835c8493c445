/*
 * Uses the Darcula combo box look but sets a DarculaComboBoxBorder after the defaults are
 * installed.
 */
package com.github.cyvotia.ui.dsl

import com.intellij.ide.ui.laf.darcula.ui.DarculaComboBoxBorder
import com.intellij.ide.ui.laf.darcula.ui.DarculaComboBoxUI

class BorderedComboBoxUI : DarculaComboBoxUI() {
    override fun installDefaults() {
        super.installDefaults()
        comboBox.border = DarculaComboBoxBorder()
    }
}
