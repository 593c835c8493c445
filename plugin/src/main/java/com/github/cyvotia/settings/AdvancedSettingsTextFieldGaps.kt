/*
 * Applies a small top gap to a text-field cell by passing that choice to the gaps builder.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.gaps
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Cell

internal object AdvancedSettingsTextFieldGaps : (Cell<JBTextField>) -> Unit {
    override fun invoke(cell : Cell<JBTextField>) : Unit = with(cell) {
        gaps { small { top() } }
    }
}
