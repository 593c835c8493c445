/*
 * Configures a dialog-panel cell by removing its gaps and making it fill horizontally, then passes
 * the cell to the caller's init.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal class LanguagesSettingsPanelCell(
	private val init: (Cell<out JComponent>) -> Unit
): (Cell<DialogPanel>) -> Unit {
	override operator fun invoke(cell: Cell<DialogPanel>) {
		cell.noGaps()
		cell.horizontalAlignFill()
		// init runs after both defaults, so any gap or alignment it sets is applied after them.
		init(cell)
	}
}
