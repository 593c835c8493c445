package com.github.cyvotia.chat.auth

import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.VerticalGaps

/**
 * Same row layout as loginPanel, but no row here needs a project.
 */
fun unauthorizedPanel() = panel {
    row {
        unauthorizedPanelRow1()
    }.customize(VerticalGaps(top = 20))
    row {
        unauthorizedPanelRow2()
    }

    row {
        unauthorizedPanelRow3()
    }

    row {
        unauthorizedPanelRow4()

    }

}
