/*
 * Makes a DialogPanel cell fill horizontally, then runs the given configuration, which is a no-op
 * by default and can override the fill.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.ui.dsl.horizontalAlignFill
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Cell
import javax.swing.JComponent

private class EditorSettingsCellWrapper(
    private val configure: Cell<out JComponent>.() -> Unit = EditorSettingsEmptyInit
) : (Cell<DialogPanel>) -> Unit {

    override fun invoke(cell: Cell<DialogPanel>) {
        cell.horizontalAlignFill()
        cell.configure()
    }
}
