/*
 * Builds the editor section of the settings panel as four rows in order. EditorSettingsFirstRow
 * fills the first row, two checkboxes follow, each given a property reference on the form, and the
 * form's completion color panel comes last.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.dsl.builder.Panel

private class EditorSettingsPanelBuilder(private val form: SettingsForm) : (Panel) -> Unit {
    override fun invoke(panel: Panel) {
        with(panel) {
            row { EditorSettingsFirstRow.invoke(this) }
            row {
                checkBox(SettingsForm.Text.Editor.ENABLE_COMPLETIONS_LABEL, form::isCompletionsEnabled) {
                    gaps { CheckBoxGaps(this) }
                }
            }
            row {
                checkBox(
                    SettingsForm.Text.Editor.SHOW_IDE_COMPLETIONS_SIDE_BY_SIDE_LABEL,
                    form::isShowIdeCompletionsSideBySideEnabled
                ) {
                    gaps { small { top() } }
                }
            }
            row {
                // with(form) makes the form the receiver, so colorForCompletionsPanel, which is
                // declared on the form, can be called inside this row.
                with(form) {
                    colorForCompletionsPanel {
                        gaps { small { top() } }
                    }
                }
            }
        }
    }
}
