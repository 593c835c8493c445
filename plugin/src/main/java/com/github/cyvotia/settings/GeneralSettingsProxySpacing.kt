/*
 * Spacing callback that picks small spacing and passes GeneralSettingsProxySize as its size
 * callback.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal val GeneralSettingsProxySpacing: (spacing: Spacing) -> Unit = lambda@{
		spacing: Spacing -> spacing.small(GeneralSettingsProxySize)
		return@lambda
	}
