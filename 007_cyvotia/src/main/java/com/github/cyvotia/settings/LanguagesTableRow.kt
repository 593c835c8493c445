/*
 * Places the SettingsForm's languageTable in the row as one cell, with LanguagesTableGaps setting
 * its spacing, alignment and height.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.cell
import com.intellij.ui.dsl.builder.Row

internal class LanguagesTableRow(
	private val settingsForm: SettingsForm
): (Row) -> Unit {
	override operator fun invoke(row: Row) {
		row.cell(settingsForm.languageTable, LanguagesTableGaps)
	}
}
