/*
 * Lays out the advanced settings as three rows: a header, a dropdown offering every FetchStrategy
 * value, and a text-field row, with the latter two tied to the shared SettingsForm.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.lang.agent.commands.FetchStrategy
import com.github.cyvotia.ui.component.onChange
import com.github.cyvotia.ui.dsl.dropdown
import com.github.cyvotia.ui.dsl.gaps
import com.github.cyvotia.ui.dsl.label
import com.intellij.ui.dsl.builder.Panel

internal class AdvancedSettingsSection(private val form : SettingsForm) : (Panel) -> Unit {
    override fun invoke(panel : Panel) : Unit = with(panel) {

        row { AdvancedSettingsHeaderRow(this) }

        row {
            label(SettingsForm.Text.Advanced.FETCH_STRATEGY_LABEL, FetchStrategyLabelInit)
            dropdown(FetchStrategy.values().asList()) {
                gaps(FetchStrategyGaps)
                applyToComponent {
                    // Set before the listener is attached, so this assignment never reaches the
                    // form.
                    selectedItem = form.fetchStrategy
                    onChange(FetchStrategyChangeListener(form))
                }
            }
        }

        row { AdvancedSettingsTextFieldRow(form)(this) }
    }
}
