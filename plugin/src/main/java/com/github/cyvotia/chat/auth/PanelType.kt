/*
 * Describes each chat informational panel as a message-key prefix, an icon and an optional click
 * action, with three fixed instances held in the companion object.
 */
package com.github.cyvotia.chat.auth

import com.github.cyvotia.CopilotIcons
import javax.swing.Icon

abstract class PanelType(
    val bundleIdPrefix: String,
    val icon: Icon = CopilotIcons.CopilotNotAvailableBig,
    val action: (() -> Unit)? = null
) {
    companion object {
        val SignInPanel : PanelType = object : PanelType(
            bundleIdPrefix = "copilot.chat.sign.in.panel", icon = CopilotIcons.CopilotNotAvailableBig, action = { signInPanelAction() }
        ) {

        }

        val UnauthorizedPanel : PanelType = object : PanelType(
            bundleIdPrefix = "copilot.chat.unauthorized.panel", icon = CopilotIcons.CopilotNotAvailableBig, action = { unauthorizedPanelAction() }
        ) {

        }

        /**
         * A null action means chatInformationalPanel draws no button row for this panel.
         */
        val LoadingPanel : PanelType = object : PanelType(
            bundleIdPrefix = "copilot.chat.loading.panel", icon = CopilotIcons.CopilotChatBig,action = null
        ) {

        }

        // The lower-case names the chat window's callers use.
        @get:JvmName("signInPanelOf") val signInPanel: PanelType get() = SignInPanel
        /**
         * Without JvmName, these getters and those of the capitalized properties would compile to
         * the same getSignInPanel-style names and clash.
         */
        @get:JvmName("unauthorizedPanelOf") val unauthorizedPanel: PanelType get() = UnauthorizedPanel
        @get:JvmName("loadingPanelOf") val loadingPanel: PanelType get() = LoadingPanel
    }
}
