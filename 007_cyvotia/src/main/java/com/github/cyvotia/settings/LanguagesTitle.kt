/*
 * Adds a titled separator with the languages label to a row, and LanguagesTitleGaps configures its
 * cell.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.ui.dsl.builder.Row

internal val LanguagesTitle: (Row) -> Unit = {
	row -> row.titledSeparator(
		SettingsForm.Text.Languages.LABEL,
		LanguagesTitleGaps
	)
}
