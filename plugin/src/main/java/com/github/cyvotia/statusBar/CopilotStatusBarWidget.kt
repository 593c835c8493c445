/*
 * The widget keeps no status of its own. install subscribes to the application-level status topic
 * through a connection tied to the widget's disposal. Each published status only asks the status
 * bar to refresh the widget, and on refresh getIcon and getTooltipText read the current status
 * from CopilotStatusService. A click reads the status again, maps it to a popup action group id
 * and shows that group's actions at the mouse position.
 */
package com.github.cyvotia.statusBar

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusListener
import com.github.cyvotia.status.CopilotStatusService
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.ui.awt.RelativePoint
import com.intellij.util.Consumer
import java.awt.event.MouseEvent
import javax.swing.Icon

/**
 * The status bar icon: follows the assistant's status ([CopilotStatusListener]); a click opens the actions
 * of the popup group that fits the status.
 */
class CopilotStatusBarWidget(private val project: Project) : StatusBarWidget, StatusBarWidget.IconPresentation {
    override fun ID(): String = ID

    override fun getPresentation(): StatusBarWidget.WidgetPresentation = this

    override fun install(statusBar: StatusBar) {
        // The listener ignores its arguments and only triggers updateWidget, so the icon and
        // tooltip always come from the service, not from the event.
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(CopilotStatusListener.TOPIC, CopilotStatusListener { _, _ -> statusBar.updateWidget(ID) })
    }

    /**
     * CompletionInProgress shares the Ready icon, and any status not named here gets the
     * not-available icon.
     */
    override fun getIcon(): Icon = when (CopilotStatusService.getCurrentStatus().first) {
        CopilotStatus.Ready, CopilotStatus.CompletionInProgress -> CopilotIcons.COPILOTReady
        CopilotStatus.NotSignedIn, CopilotStatus.Inactive -> CopilotIcons.CopilotDisconnected
        CopilotStatus.AgentWarning -> CopilotIcons.CopilotWarning
        CopilotStatus.NotAuthorized -> CopilotIcons.CopilotBlocked
        else -> CopilotIcons.CopilotNotAvailable
    }

    override fun getTooltipText(): String {
        // A null or blank message gives just "Assistant: " plus the presentable text; any other
        // message is appended in parentheses after it.
        val (status, message) = CopilotStatusService.getCurrentStatus().let { it.first to it.second }
        return if (message.isNullOrBlank()) "Assistant: ${status.presentableText}" else "Assistant: ${status.presentableText} ($message)"
    }

    override fun getClickConsumer(): Consumer<MouseEvent> = Consumer { event -> showPopup(event) }

    private fun showPopup(event: MouseEvent) {
        // If the id does not resolve to an ActionGroup, the click does nothing.
        val group = ActionManager.getInstance().getAction(popupGroupId(CopilotStatusService.getCurrentStatus().first)) as? ActionGroup ?: return
        JBPopupFactory.getInstance()
            .createActionGroupPopup(null, group, SimpleDataContext.getProjectContext(project), JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, true)
            .show(RelativePoint(event))
    }

    /**
     * AgentBroken maps to the restart group, the listed problem statuses to the error group, and
     * every other status to the normal popup group.
     */
    private fun popupGroupId(status: CopilotStatus): String = when (status) {
        CopilotStatus.AgentBroken -> "copilot.statusBarRestartPopup"
        CopilotStatus.NotSignedIn, CopilotStatus.NotAuthorized, CopilotStatus.AgentError, CopilotStatus.IncompatibleClient,
        CopilotStatus.UnknownError -> "copilot.statusBarErrorPopup"
        else -> "copilot.statusBarPopup"
    }

    companion object {
        const val ID = "com.github.cyvotia.statusBar.CopilotStatusBarWidget"
    }
}
