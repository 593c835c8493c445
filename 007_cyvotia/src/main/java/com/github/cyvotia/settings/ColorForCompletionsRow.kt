/*
 * Builds one settings row: a checkbox bound to SettingsForm.isColorForCompletionsEnabled, a color
 * picker that writes SettingsForm.colorForCompletions, then a link that opens the IDE color
 * settings. The picker's enabled state and color come from the form first. After that, the
 * checkbox change listener and the picker's action listener keep the form in sync.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.Spacing
import com.github.cyvotia.ui.dsl.checkBox
import com.github.cyvotia.ui.dsl.colorPicker
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.link
import com.github.cyvotia.ui.dsl.noGaps
import com.github.cyvotia.ui.dsl.onChange
import com.github.cyvotia.ui.dsl.preferredSize
import com.intellij.application.options.colors.ColorAndFontOptions
import com.intellij.ide.DataManager
import com.intellij.openapi.options.OptionsBundle
import com.intellij.ui.dsl.builder.Row
import com.intellij.util.ui.JBUI
import java.awt.Component

/**
 * Puts medium spacing on the picker's left and right, separating it from the checkbox and the
 * link.
 */
private object ColorForCompletionsPickerGaps : (Spacing) -> Unit {

    override fun invoke(spacing: Spacing) {

        spacing.medium {
            left()
            right()
        }
    }
}

/** Adds a row with [SettingsForm.isColorForCompletionsEnabled] checkbox,
 * a color picker and a link to the Color settings page. */
@Suppress("MagicNumber")
private class ColorForCompletionsRow(
    private val form: SettingsForm
) : (Row) -> Unit {

    override fun invoke(row: Row) {

        val isEnabledCheckbox = row
            .checkBox(
                SettingsForm.Text.Editor.COLOR_FOR_COMPLETIONS_LABEL,
                form::isColorForCompletionsEnabled
            ) {
                noGaps()
            }

        row.colorPicker {
            preferredSize(
                width = JBUI.scale(56),
                height = JBUI.scale(15),
            )

            gaps(ColorForCompletionsPickerGaps)

            applyToComponent {
                // Sets the enabled state before the listener is attached, so a form that starts
                // unchecked shows a disabled picker.
                isEnabled = form.isColorForCompletionsEnabled

                // the picker follows the checkbox; unchecking clears the custom color
                isEnabledCheckbox.onChange {
                    isEnabled = it.isSelected

                    if (!isEnabled) {
                        form.colorForCompletions = null
                    } else {
                        // Rechecking writes back the picker's current selection, which the earlier
                        // null write left untouched, so the color comes back.
                        form.colorForCompletions = selectedColor
                    }
                }

                selectedColor = form.colorForCompletions

                // Each new pick is written straight to the form.
                addActionListener {
                    form.colorForCompletions = selectedColor
                }
            }
        }

        // The link's action gets its data context by casting the form to a Swing Component, and
        // the cast throws if the form is not one.
        row.link(
            SettingsForm.Text.Editor.SHOW_COLOR_SETTINGS_LABEL,
            action = {
                val dataContext = DataManager.getInstance().getDataContext(form as Component)

                ColorAndFontOptions.selectOrEditColor(
                    dataContext,
                    OptionsBundle.message("options.attribute.descriptor.inlay.hint.text.without.background"),
                    OptionsBundle.message("options.language.defaults.display.name")
                )
            }
        ) {
            gaps { medium { left() } }
        }
    }
}
