/*
 * Gives any cell it receives a large top gap, set inline here instead of through a shared spacing
 * object.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal object AdvancedSettingsGaps : (Cell<out JComponent>) -> Unit {
    override fun invoke(advancedSettingsPanel: Cell<out JComponent>) {
        advancedSettingsPanel.gaps {
            large {
                top()
            }
        }
    }
}
