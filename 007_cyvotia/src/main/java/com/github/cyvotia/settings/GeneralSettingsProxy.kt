/*
 * Adds the proxy link to a row, with GeneralSettingsProxyAction as its action and
 * GeneralSettingsProxyGaps configuring its cell.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.link
import com.intellij.ui.dsl.builder.Row

internal val GeneralSettingsProxy: (Row) -> Unit = {
	row -> row.link(
		SettingsForm.Text.General.PROXY_LABEL,
		GeneralSettingsProxyAction,
		GeneralSettingsProxyGaps
	)
}
