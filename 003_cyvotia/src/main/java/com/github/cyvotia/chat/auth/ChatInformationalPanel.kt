/*
 * Builds the informational panels shown in chat for signing in, lacking access, and loading. Each
 * PanelType keeps an ordered list of row builders, filled once in its companion by the private
 * helpers below. chatInformationalPanel replays that list into a UI DSL panel, one row per entry
 * in insertion order, then pads it.
 */
package com.github.cyvotia.chat.auth

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.platform.utils.ProjectUtils
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ClientProperty
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import javax.swing.BorderFactory
import javax.swing.Icon
import kotlinx.html.h1
import kotlinx.html.stream.createHTML

/**
 * Each call makes new components but reuses the same shared builder lambdas.
 */
internal fun chatInformationalPanel(type: PanelType): DialogPanel = panel {
    type.rows.forEach { row { it() } }
}.also {
    // Insets are top 50, left 32, bottom 10 and right 32 pixels.
    it.border = BorderFactory.createEmptyBorder(50, 32, 10, 32)
}

/**
 * Because the companion panels are shared values, a row appended here shows up in every panel
 * built from them afterwards.
 */
internal fun PanelType.row(init: Row.() -> Unit) = rows.add(init)
private fun PanelType.icon(icon: Icon, align: Align = AlignX.CENTER) = rows.add { icon(icon).align(align) }
private fun PanelType.title(title: String, align: Align = AlignX.CENTER) = rows.add {
    // createHTML(false) turns off pretty printing, so the title becomes a single h1 fragment.
    text(createHTML(false).h1 { +title }).align(align)
}
private fun PanelType.message(message: String, align: Align = AlignX.CENTER) = rows.add {
    text(message).align(align)
}
private fun PanelType.button(text: String, align: Align = AlignX.CENTER, action: () -> Unit) = rows.add {
    button(text) { action() }
        .applyToComponent { ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true) }
        .align(align)
}

// Ordered row builders that make up one informational chat panel.
@JvmInline
internal value class PanelType(val rows: MutableList<Row.() -> Unit>) {
    /**
     * Rows display in the order the helpers append them.
     */
    constructor() : this(mutableListOf())

    companion object {
        val SignInPanel: PanelType = PanelType().apply {
            icon(CopilotIcons.CopilotBig)
            title(CopilotBundleEx.get("copilot.chat.sign.in.panel.title"))
            message(CopilotBundleEx.get("copilot.chat.sign.in.panel.message"), AlignX.LEFT)
            // The project is looked up when the button is clicked, not when the panel is built.
            button(CopilotBundleEx.get("copilot.chat.sign.in.panel.button")) { GitHubService.getInstance().loginInteractive(ProjectUtils.getBestProject()) }
            message(CopilotBundleEx.get("copilot.chat.sign.in.panel.footer"), AlignX.LEFT)
        }

        val UnauthorizedPanel: PanelType = PanelType().apply {
            icon(CopilotIcons.CopilotNotAvailableBig)
            title(CopilotBundleEx.get("copilot.chat.unauthorized.panel.title"))
            message(CopilotBundleEx.get("copilot.chat.unauthorized.panel.message"))
            button(CopilotBundleEx.get("copilot.chat.unauthorized.panel.button")) {
                BrowserUtil.browse("https://github.com/features/copilot#pricing")
            }
        }

        val LoadingPanel: PanelType = PanelType().apply {
            icon(CopilotIcons.CopilotChatBig)
            title(CopilotBundleEx.get("copilot.chat.loading.panel.title"))
            message(CopilotBundleEx.get("copilot.chat.loading.panel.message"))
        }
    }
}
