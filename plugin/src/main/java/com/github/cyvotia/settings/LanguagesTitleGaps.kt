/*
 * Cell configurator for the languages title separator; it only calls noGaps() on the cell.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.noGaps
import com.intellij.ui.TitledSeparator
import com.intellij.ui.dsl.builder.Cell

internal val LanguagesTitleGaps: (Cell<out TitledSeparator>) -> Unit = {
	title -> title.noGaps()
}
