/*
 * Keeps the Tools menu holding exactly one of two action groups, picked by plugin status. A
 * NotSignedIn status puts the logged-out group in place of the logged-in group, and every other
 * status does the reverse. All three actions are looked up when the listener is built, so they
 * must already be registered by then.
 */
package com.github.cyvotia.status

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup

class ToolBarActionMenuListener : CopilotStatusListener {

    companion object {
        const val TOOLS_MENU_ID = "ToolsMenu"
        const val LOGGED_OUT_ACTION_ID = "copilot.toolsActionGroupLoggedOut"
        const val LOGGED_IN_ACTION_ID = "copilot.toolsActionGroupLoggedIn"
    }

    private val log: Logger = GitHubLogger(ToolBarActionMenuListener::class.java)

    private val actionManager: ActionManager = ActionManager.getInstance()

    /**
     * These lookups run during construction. The constructor throws if an ID is unregistered or if
     * the Tools menu is not a DefaultActionGroup.
     */
    private val loggedOutToolBarActions = actionManager.getAction(LOGGED_OUT_ACTION_ID)!!

    private val loggedInToolBarActions = actionManager.getAction(LOGGED_IN_ACTION_ID)!!

    private val toolsMenu: DefaultActionGroup =  actionManager.getAction(TOOLS_MENU_ID) as DefaultActionGroup

    override fun onCopilotStatus(status: CopilotStatus, customMessage: String?) {
        try {
            when (status) {
                CopilotStatus.NotSignedIn -> toolsMenu.swapReplaceActionGroup(
                  loggedInToolBarActions, loggedOutToolBarActions
                )

                else -> toolsMenu.swapReplaceActionGroup(loggedOutToolBarActions, loggedInToolBarActions)
            }
        } catch (e: Exception) {
            // Only a fixed message is logged, not the exception, and the menu may be left with
            // neither group if add failed after remove.
            log.error("Failed to update tools menu item")
        }
    }

    /**
     * Both checks make repeated calls harmless. For example, a second NotSignedIn finds the
     * logged-in group already gone and the logged-out group already present, so nothing changes.
     */
    private fun DefaultActionGroup.swapReplaceActionGroup(oldAction: AnAction, newAction: AnAction) {
        if (containsAction(oldAction)) {
            remove(oldAction)
        }
        if (!containsAction(newAction)) {
            add(newAction)
        }
    }
}
