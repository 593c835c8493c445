/*
 * Fills a panel with two rows in order: the languages title separator, then the SettingsForm's
 * language table.
 */
package com.github.cyvotia.settings

import com.intellij.ui.dsl.builder.Panel

internal class LanguagesPanel(
	private val settingsForm: SettingsForm
): (Panel) -> Unit {
	override operator fun invoke(panel: Panel) {
		panel.row(init = LanguagesTitle)
		panel.row(init = LanguagesTableRow(settingsForm))
	}
}
