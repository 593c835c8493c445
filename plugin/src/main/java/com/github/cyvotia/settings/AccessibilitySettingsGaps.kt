/*
 * Applies the shared AccessibilitySpacing gaps to any cell passed in, so it can serve as a cell
 * configuration lambda.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal object AccessibilitySettingsGaps : (Cell<out JComponent>) -> Unit {
    override fun invoke(accessibilitySettingsPanel: Cell<out JComponent>) {
        accessibilitySettingsPanel.gaps(AccessibilitySpacing)
    }
}
