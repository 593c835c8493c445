/*
 * Adds a separator titled Authentication to a row and removes the gaps around that separator's
 * cell.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.ui.dsl.builder.Row

internal object AuthenticationHeaderRow : (Row) -> Unit {

    override fun invoke(row : Row) : Unit = with(row) {

        titledSeparator("Authentication") {
            noGaps()
        }
    }
}
