package com.github.cyvotia.settings

import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

// Default cell initializer: leaves the cell unchanged.
private object GeneralSettingsCellInit : (Cell<JComponent>) -> Unit {
    /**
     * Stateless object, so one instance can be shared by every caller.
     */
    override fun invoke(cell: Cell<JComponent>) {
    }
}
