/*
 * Adds a link with the settings label to a row; the link points to a fixed web address, and
 * GeneralSettingsLinkGaps sets its spacing.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.link
import com.intellij.ui.dsl.builder.Row

internal val GeneralSettingsLink: (Row) -> Unit = {
	row -> row.link(
		SettingsForm.Text.General.SETTINGS_LABEL,
		"https://github.com/settings/copilot",
		GeneralSettingsLinkGaps
	)
}
