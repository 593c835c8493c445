/*
 * Row initializer that builds the general settings panel with Panel.panelBuilder and places it in
 * the row as a single cell.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.component.Panel
import com.github.cyvotia.ui.dsl.cell
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Row
import javax.swing.JComponent

internal class GeneralSettingsPanelRow(
	private val init: (Cell<out JComponent>) -> Unit
): (Row) -> Unit {
	override operator fun invoke(row: Row) {
		val generalSettings = Panel.panelBuilder(GeneralSettingsPanel)

		// GeneralSettingsPanelCell receives the init passed to the constructor and uses it to
		// configure the panel's cell.
		row.cell(generalSettings, GeneralSettingsPanelCell(init))
	}
}
