/*
 * Spacing callback that picks medium spacing and passes LanguagesMediumSize as its size callback.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing

internal val LanguagesTableSpacing: (spacing: Spacing) -> Unit = lambda@{
		spacing: Spacing -> spacing.medium(LanguagesMediumSize)
		return@lambda
	}
