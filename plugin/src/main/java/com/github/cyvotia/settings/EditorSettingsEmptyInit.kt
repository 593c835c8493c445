/*
 * A no-op cell configuration, used as the wrapper's default.
 */
package com.github.cyvotia.settings

import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

object EditorSettingsEmptyInit : (Cell<out JComponent>) -> Unit {

    override fun invoke(cell: Cell<out JComponent>) {}
}
