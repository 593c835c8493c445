/*
 * Stacks the unauthorized-panel title, message, button and footer rows, leaving a top gap of 20
 * above the title.
 */
package com.github.cyvotia.chat.auth

import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.VerticalGaps

fun unauthorizedPanel() = panel {
    row {
        unauthorizedPanelTitleRow()
    }.customize(VerticalGaps(top = 20))
    row {
        unauthorizedPanelMessageRow()
    }

    row {
        unauthorizedPanelButtonRow()
    }

    row {
        unauthorizedPanelFooterRow()

    }

}
