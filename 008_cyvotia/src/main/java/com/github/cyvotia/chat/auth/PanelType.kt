/*
 * Pairs a bundle key prefix with a click action for chatInformationalPanel. Two instances are
 * predefined: one for signing in and one for unauthorized access.
 */
package com.github.cyvotia.chat.auth

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.platform.utils.ProjectUtils
import com.intellij.ide.BrowserUtil

abstract class PanelType(val bundleIdPrefix: String, val action: () -> Unit) {
    companion object {
        /**
         * No project is passed in here, so login targets ProjectUtils.getBestProject().
         */
        val SignInPanel: PanelType = object : PanelType(
            bundleIdPrefix = "copilot.chat.sign.in.panel",
            action = { GitHubService.getInstance().loginInteractive(ProjectUtils.getBestProject()) }
        ) {}

        /**
         * The button opens the Copilot pricing page in the system browser.
         */
        val UnauthorizedPanel: PanelType = object : PanelType(
            bundleIdPrefix = "copilot.chat.unauthorized.panel",
            action = { BrowserUtil.browse("https://github.com/features/copilot#pricing") }
        ) {}
    }
}
