/*
 * Action that opens the fixed community feedback page in the default browser; like the
 * documentation action, it holds no state and ignores the event's project and data entirely.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.CopilotIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

internal class CopilotFeedbackAction : AnAction(CopilotIcons.Web) {

    companion object {

        const val FEEDBACK_URL = "https://github.com/orgs/community/discussions/categories/copilot"
    }

    /**
     * Update checks run on the UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {

        // The page opened never depends on the event.
        BrowserUtil.open(FEEDBACK_URL)
    }
}
