package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

/**
 * Cell configurator for link(); it only sets gaps from GeneralSettingsGaps.
 */
internal val GeneralSettingsLinkGaps: (Cell<out JComponent>) -> Unit = {
	link -> link.gaps(GeneralSettingsGaps)
}
