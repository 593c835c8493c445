/*
 * Action that opens the fixed Copilot documentation page in the user's default browser; it keeps
 * no state and uses nothing from the event, so it works with or without an open project.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.CopilotIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

internal class CopilotDocumentationAction : AnAction(CopilotIcons.Documentation) {

    companion object {

        const val DOCUMENTATION_URL = "https://docs.github.com/en/copilot"
    }

    /**
     * Update checks run on the UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {

        // Always opens the same constant page, whatever the event context.
        BrowserUtil.open(DOCUMENTATION_URL)
    }
}
