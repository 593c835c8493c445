/*
 * Gives each editor an inspection-widget action with a blocked icon when the agent process reports
 * the editor's file as blocked. The status is fetched once, when the action is created, and the
 * click handler shows the reason from that same result in a popup.
 */
package com.github.cyvotia.status

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.CheckFileStatusCommand
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.github.cyvotia.util.LoggerUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.InspectionWidgetActionProvider
import java.util.concurrent.TimeUnit
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu

class InspectionWidgetStatusProvider: InspectionWidgetActionProvider {
    private val log = Logger.getInstance(InspectionWidgetStatusProvider::class.java)
    override fun createAction(editor: Editor): AnAction? {
        val virtualFile = editor.virtualFile ?: return null
        val fileUri = VirtualFileUri.from(virtualFile)
        // This blocks the calling thread for up to two seconds; a timeout or any other throwable
        // is logged as a warning, and the editor then gets no action.
        val fileResult = try {
            CopilotAgentProcessService.getInstance().executeCommand(CheckFileStatusCommand(fileUri.uri))
                .onError(LoggerUtil.LogAsDebug)
                .blockingGet(2, TimeUnit.SECONDS)
        } catch (t: Throwable) {
            log.warn("Failed to check file status", t)
            return null
        }

        // A null result, or any status other than exactly "blocked", gives no action.
        if (fileResult?.status == "blocked") {
            val icon = CopilotIcons.CopilotBlocked
            return object: AnAction(icon) {
                override fun actionPerformed(e: AnActionEvent) {
                    // The status is not checked again on click, and the popup is placed just below
                    // the clicked component.
                    val component = e.inputEvent?.component ?: return
                    val tooltipPanel = JPanel()
                    tooltipPanel.add(JLabel(fileResult.reason))
                    val popup = JPopupMenu()
                    popup.add(tooltipPanel)
                    popup.show(component, 0, component.height)
                }
            }
        } else {
            return null
        }
    }
}
