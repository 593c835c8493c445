/*
 * Sets up the completions color picker so that a checkbox turns it on and off, and the color
 * chosen in it is written back to the form.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.onChange
import com.intellij.ui.ColorPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell

internal class ColorForCompletionsPicker(private val form: SettingsForm, private val checkBox: Cell<JBCheckBox>) :
    (ColorPanel) -> Unit {
    override fun invoke(applyToComponent: ColorPanel) {
        applyToComponent.isEnabled = form.isColorForCompletionsEnabled
        checkBox.onChange {
            applyToComponent.isEnabled = it.isSelected
            // Unticking the checkbox also clears the form's color, so a disabled picker leaves no
            // stored color; ticking it again takes the picker's color.
            if (!applyToComponent.isEnabled) {
                form.colorForCompletions = null
            } else {
                form.colorForCompletions = applyToComponent.selectedColor
            }
        }
        // The stored color may be null, for example after the checkbox was unticked.
        applyToComponent.selectedColor = form.colorForCompletions
        applyToComponent.addActionListener { form.colorForCompletions = applyToComponent.selectedColor }
    }
}
