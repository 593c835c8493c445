/*
 * Turns a row into the General section's titled separator, configured with noGaps in its builder.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.ui.dsl.builder.Row

object GeneralSettingsRow : (Row) -> Unit {
    override fun invoke(row: Row) {
        row.titledSeparator(SettingsForm.Text.General.LABEL) { noGaps() }
    }
}
