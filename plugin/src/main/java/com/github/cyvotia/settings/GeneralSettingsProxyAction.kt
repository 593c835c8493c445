/*
 * Opens the IDE settings dialog on the HTTP proxy page, passing null so the dialog is not tied to
 * a project.
 */
package com.github.cyvotia.settings

import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.util.net.HttpProxyConfigurable

internal val GeneralSettingsProxyAction: () -> Unit = lambda@{
		ShowSettingsUtil.getInstance().showSettingsDialog(null, HttpProxyConfigurable::class.java)
		return@lambda
	}
