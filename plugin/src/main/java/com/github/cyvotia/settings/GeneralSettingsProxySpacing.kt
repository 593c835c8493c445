package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal val GeneralSettingsProxySpacing: (block: Spacing) -> Unit = lambda@{
		// Small spacing, limited to the top side by GeneralSettingsProxySize.
		block: Spacing -> block.small(GeneralSettingsProxySize)
		return@lambda
	}
