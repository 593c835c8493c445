/*
 * Sets the language table cell's gaps from LanguagesTableSpacing, makes it fill horizontally and
 * fixes its preferred height.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.settings.language.LanguageTable
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.github.cyvotia.ui.dsl.preferredSize
import com.intellij.ui.dsl.builder.Cell
import com.intellij.util.ui.JBUI

internal val LanguagesTableGaps: (Cell<LanguageTable>) -> Unit = {
	table ->
	with(table) {
		gaps(LanguagesTableSpacing)

		// JBUI.scale adjusts the height to the display scale, so at 2x scaling the 245 height
		// becomes 490 pixels.
		horizontalAlignFill()
		// only the height is fixed, the width keeps its default
		preferredSize(height = JBUI.scale(245))
	}
}
