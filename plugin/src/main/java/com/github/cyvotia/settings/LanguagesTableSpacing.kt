package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal val LanguagesTableSpacing: (block: Spacing) -> Unit = lambda@{
		// Medium spacing on top only; the proxy link uses the small size instead.
		block: Spacing -> block.medium(LanguagesMediumSize)
		return@lambda
	}
