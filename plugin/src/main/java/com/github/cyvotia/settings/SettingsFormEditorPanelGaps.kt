/*
 * Builds the editor panel cell's gaps as a chain of lambdas: the cell gets this spacing through
 * gaps, and the spacing's large size calls only top().
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing
import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal val SettingsFormEditorPanelGaps: Cell<out JComponent>.() -> Unit = {
    gaps(SettingsFormEditorPanelSpacing)
}

internal val SettingsFormEditorPanelSpacing: Spacing.() -> Unit = {
    large(SettingsFormEditorPanelLargeSize)
}

internal val SettingsFormEditorPanelLargeSize: Spacing.Size.() -> Unit = {
    top()
}
