/*
 * Returns a DialogPanel cell lambda that calls noGaps first and then the caller's init, so any
 * gaps that init sets are applied after noGaps.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal fun SettingsFormUpdateChannelCellWrapper(
    init: Cell<out JComponent>.() -> Unit
): Cell<DialogPanel>.() -> Unit = {
    noGaps()
    init()
}
