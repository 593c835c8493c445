/*
 * Row showing the CopilotNotAvailableBig icon, centered by CopilotNotAvailableIconCell.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.ui.dsl.icon
import com.intellij.ui.dsl.builder.Row

internal val CopilotNotAvailableIconRow: Row.() -> Unit = {
    icon(icon = CopilotIcons.CopilotNotAvailableBig, cell = CopilotNotAvailableIconCell)
}
