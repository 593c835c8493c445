/*
 * Size callback for the proxy link; it only calls top() on the given Spacing.Size.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal val GeneralSettingsProxySize: (size: Spacing.Size) -> Unit = lambda@{
		size: Spacing.Size -> size.top()
		return@lambda
	}
