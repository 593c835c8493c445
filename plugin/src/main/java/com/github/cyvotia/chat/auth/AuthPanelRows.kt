/*
 * Builds the UI DSL rows of the chat window's sign-in and unauthorized panels from bundle keys
 * made of a prefix and a suffix, and holds the actions their buttons run. The generic rows take
 * their prefix and action from a PanelType; the other rows fix the prefix. Every row is centred
 * horizontally.
 */
package com.github.cyvotia.chat.auth

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.github.GitHubService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.util.ui.JBFont

/*
 * The rows of the chat window's informational, sign-in and unauthorized panels: title, message, button.
 */

private const val SIGN_IN_PREFIX = "copilot.chat.sign.in.panel"
private const val UNAUTHORIZED_PREFIX = "copilot.chat.unauthorized.panel"

/** Starts the sign-in for the first open project. */
internal fun signInPanelAction() {
    // With no open project that is not disposed, the click does nothing.
    val project = ProjectManager.getInstance().openProjects.firstOrNull { !it.isDisposed } ?: return
    GitHubService.getInstance().selectLoginMethod(project, "ChatPanel")
}

/** Asks the agent again for the account's status. */
internal fun unauthorizedPanelAction() {
    GitHubService.getInstance().refreshStatus()
}

internal fun Row.chatInformationalPanelTitleRow(type: PanelType) = titleRow(type.bundleIdPrefix)

internal fun Row.chatInformationalPanelMessageRow(type: PanelType) = messageRow(type.bundleIdPrefix)

/**
 * A PanelType without an action gives a button that does nothing when clicked.
 */
internal fun Row.chatInformationalPanelButtonRow(type: PanelType) =
    button(CopilotBundle.get("${type.bundleIdPrefix}.button")) { type.action?.invoke() }
        .horizontalAlign(HorizontalAlign.CENTER)

internal fun Row.loginPanelTitleRow() = titleRow(SIGN_IN_PREFIX)

internal fun Row.loginPanelMessageRow() = messageRow(SIGN_IN_PREFIX)

/**
 * Reads the .github.button key, not the .button key the generic button row uses.
 */
internal fun Row.loginPanelButtonRow() =
    button(CopilotBundle.get("$SIGN_IN_PREFIX.github.button")) { signInPanelAction() }
        .horizontalAlign(HorizontalAlign.CENTER)

/**
 * Starts the same login selection as the button, but for the given project rather than the first
 * open one.
 */
internal fun Row.loginPanelEnterpriseLinkRow(project: Project) =
    link(CopilotBundle.get("$SIGN_IN_PREFIX.github.enterprise.link")) {
        GitHubService.getInstance().selectLoginMethod(project, "ChatPanel")
    }.horizontalAlign(HorizontalAlign.CENTER)

internal fun Row.unauthorizedPanelTitleRow() = titleRow(UNAUTHORIZED_PREFIX)

internal fun Row.unauthorizedPanelMessageRow() = messageRow(UNAUTHORIZED_PREFIX)

internal fun Row.unauthorizedPanelButtonRow() =
    button(CopilotBundle.get("$UNAUTHORIZED_PREFIX.button")) { unauthorizedPanelAction() }
        .horizontalAlign(HorizontalAlign.CENTER)

/**
 * The footer text comes from the sign-in prefix's .footer key.
 */
internal fun Row.unauthorizedPanelFooterRow() =
    comment(CopilotBundle.get("$SIGN_IN_PREFIX.footer")).horizontalAlign(HorizontalAlign.CENTER)

/**
 * Looks up prefix plus .title, for example copilot.chat.sign.in.panel.title, and shows it in the
 * bold label font.
 */
private fun Row.titleRow(prefix: String) =
    label(CopilotBundle.get("$prefix.title")).applyToComponent { font = JBFont.label().asBold() }
        .horizontalAlign(HorizontalAlign.CENTER)

private fun Row.messageRow(prefix: String) =
    text(CopilotBundle.get("$prefix.message")).horizontalAlign(HorizontalAlign.CENTER)
