/*
 * Builds a centered informational panel whose icon, title and message all come from the given
 * PanelType.
 */
package com.github.cyvotia.chat.auth

import com.intellij.ui.dsl.builder.panel
import javax.swing.BorderFactory

fun chatInformationalPanel(type: PanelType) = panel {
    row {
        icon(type.icon).horizontalAlign(com.intellij.ui.dsl.gridLayout.HorizontalAlign.CENTER)
    }
    row {
        chatInformationalPanelTitleRow(type)
    }
    row {
        chatInformationalPanelMessageRow(type)
    }
    // Types with a null action, such as LoadingPanel, get no button row.
    if (type.action != null) row {
        chatInformationalPanelButtonRow(type)
    }


}.also { it.border = BorderFactory.createEmptyBorder(50, 10, 10, 10) } // add some padding to the panel
