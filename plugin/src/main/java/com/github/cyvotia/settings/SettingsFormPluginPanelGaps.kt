/*
 * Applies SettingsFormPluginPanelSpacing to a settings cell through gaps, following the same chain
 * as the languages panel.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal val SettingsFormPluginPanelGaps: Cell<out JComponent>.() -> Unit = {
    gaps(SettingsFormPluginPanelSpacing)
}
