/*
 * Adds the editor section's titled separator, headed by its label, with default gaps removed.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.titledSeparator
import com.intellij.ui.dsl.builder.Row

private object EditorSettingsTitleRow : (Row) -> Unit {

    override fun invoke(row: Row) {
        row.titledSeparator(SettingsForm.Text.Editor.LABEL) {
            noGaps()
        }
    }
}
