// Stand-in for the IntelliJ Platform's BooleanTableCellEditor: a plain host implementation, not the real platform.
package com.intellij.ui

import javax.swing.DefaultCellEditor
import javax.swing.JCheckBox
import javax.swing.SwingConstants

/** Edits a Boolean cell with a centered check box; a click toggles it at once. */
open class BooleanTableCellEditor @JvmOverloads constructor(isRendererComponent: Boolean = false, horizontalAlignment: Int = SwingConstants.CENTER) :
    DefaultCellEditor(JCheckBox()) {
    init {
        (editorComponent as JCheckBox).let {
            it.horizontalAlignment = horizontalAlignment
            it.isBorderPainted = isRendererComponent
        }
        clickCountToStart = 1
    }
}
