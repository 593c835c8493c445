package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

/**
 * Cell of the general settings panel: fills the row horizontally, then applies [init], so init
 * can still change the alignment.
 */
internal class GeneralSettingsPanelCell(
	private val init: (Cell<out JComponent>) -> Unit
): (Cell<DialogPanel>) -> Unit {
	override operator fun invoke(cell: Cell<DialogPanel>) {
		cell.horizontalAlignFill()
		init(cell)
	}
}
