/*
 * Gaps for the update channel label cell; this calls noGaps and nothing else.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal val SettingsFormUpdateChannelLabelGaps: Cell<out JComponent>.() -> Unit = {
    noGaps()
}
