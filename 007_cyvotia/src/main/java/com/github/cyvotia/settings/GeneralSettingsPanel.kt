/*
 * Adds three rows in order: GeneralSettingsRow, then the settings link, then the proxy link.
 */
package com.github.cyvotia.settings

import com.intellij.ui.dsl.builder.Panel

internal val GeneralSettingsPanel: Panel.() -> Unit = {
	row(init = GeneralSettingsRow)
	row(init = GeneralSettingsLink)
	row(init = GeneralSettingsProxy)
}
