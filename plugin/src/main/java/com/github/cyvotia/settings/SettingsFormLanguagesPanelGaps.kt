/*
 * Applies SettingsFormLanguagesPanelSpacing to a settings cell through gaps, as the editor panel
 * does.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal val SettingsFormLanguagesPanelGaps: Cell<out JComponent>.() -> Unit = {
    gaps(SettingsFormLanguagesPanelSpacing)
}
