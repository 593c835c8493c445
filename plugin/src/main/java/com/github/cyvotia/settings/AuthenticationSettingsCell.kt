/*
 * Makes a dialog-panel cell fill the available width, then runs the configuration supplied at
 * construction on the same cell.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

internal class AuthenticationSettingsCell(private val configure : Cell<JComponent>.() -> Unit) : (Cell<DialogPanel>) -> Unit {
    override fun invoke(cell : Cell<DialogPanel>) : Unit = with(cell) {
        horizontalAlignFill()
        configure()
    }
}
