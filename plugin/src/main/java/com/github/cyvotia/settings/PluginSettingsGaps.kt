/*
 * Applies the shared PluginSpacing gaps to any cell it receives, as a reusable cell setup
 * function.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal object PluginSettingsGaps : (Cell<out JComponent>) -> Unit {
    override fun invoke(pluginSettingsPanel: Cell<out JComponent>) {
        pluginSettingsPanel.gaps(PluginSpacing)
    }
}
