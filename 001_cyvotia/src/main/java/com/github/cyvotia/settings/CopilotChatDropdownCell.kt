/*
 * Configures the language dropdown cell. It applies the medium gap from CopilotChatDropdownGaps,
 * then runs CopilotChatDropdownSetup on the combo box to load and track the form's language
 * setting.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.dsl.builder.Cell

internal class CopilotChatDropdownCell(private val form: SettingsForm) : (Cell<ComboBox<String>>) -> Unit {
    override fun invoke(cell: Cell<ComboBox<String>>) {
        cell.gaps(CopilotChatDropdownGaps)
        cell.applyToComponent(CopilotChatDropdownSetup(form))
    }
}
