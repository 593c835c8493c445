/*
 * Toolbar action that hands the redo request straight to the listener it was built with. It keeps
 * no state and, being dumb-aware, stays usable while the IDE is indexing.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.session.listener.RedoLastRequestListener
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

/**
 * Brings back the request the user deleted last.
 */
class ReDoLastRequestAction(private val listener: RedoLastRequestListener) :
    DumbAwareAction("Redo", "Redo the last deleted request", AllIcons.Actions.Redo) {
    /**
     * The action's update checks run on the event dispatch thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        listener.onRedoLastRequest()
    }
}
