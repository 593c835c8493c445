/*
 * Cell configurator for the proxy link; it only sets gaps from GeneralSettingsProxySpacing.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal val GeneralSettingsProxyGaps: (Cell<out JComponent>) -> Unit = {
	link -> link.gaps(GeneralSettingsProxySpacing)
}
