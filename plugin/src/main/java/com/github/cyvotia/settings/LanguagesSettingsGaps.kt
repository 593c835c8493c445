/*
 * Applies the shared LanguagesSpacing gaps to any cell it receives, for use as a cell setup
 * function.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal object LanguagesSettingsGaps : (Cell<out JComponent>) -> Unit {
    override fun invoke(languagesSettingsPanel: Cell<out JComponent>) {
        languagesSettingsPanel.gaps(LanguagesSpacing)
    }
}
