/*
 * Cell configuration that centers its component horizontally, used here for the not-available
 * icon.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.ui.dsl.horizontalAlignCenter
import com.intellij.ui.dsl.builder.Cell

import javax.swing.JComponent

internal val CopilotNotAvailableIconCell: Cell<out JComponent>.() -> Unit = {
    horizontalAlignCenter()
}
