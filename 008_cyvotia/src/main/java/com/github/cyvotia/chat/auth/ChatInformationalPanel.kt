/*
 * Builds a centred informational panel for a PanelType. The title, message and button texts all
 * come from bundle keys built from the type's prefix. The button runs the type's action.
 */
package com.github.cyvotia.chat.auth

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.ui.Font
import com.github.cyvotia.ui.dsl.font
import com.intellij.collaboration.ui.CollaborationToolsUIUtil
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.HorizontalAlign

import javax.swing.BorderFactory

fun chatInformationalPanel(type: PanelType) = panel {
    row {
        icon(CopilotIcons.CopilotNotAvailableBig).horizontalAlign(HorizontalAlign.CENTER)
    }
    row {
        // Each key is the prefix plus a suffix. For SignInPanel, the title key is
        // "copilot.chat.sign.in.panel.title".
        label(CopilotBundleEx.get("${type.bundleIdPrefix}.title")).horizontalAlign(HorizontalAlign.CENTER).font(Font.xxLarge)
    }
    row {
        label(CopilotBundleEx.get("${type.bundleIdPrefix}.message")).horizontalAlign(HorizontalAlign.CENTER)
    }
    row {
        // The button is styled as the default button, so it stands out as the main choice.
        button(CopilotBundleEx.get("${type.bundleIdPrefix}.button")) { type.action() }
            .applyToComponent { CollaborationToolsUIUtil.defaultButton(this) }
            .horizontalAlign(HorizontalAlign.CENTER)
    }
}.apply {
    // The empty border adds 50 pixels above the content and 10 on the left, bottom and right.
    border = BorderFactory.createEmptyBorder(50, 10, 10, 10)
}
