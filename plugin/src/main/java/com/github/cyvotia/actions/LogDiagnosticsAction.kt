/*
 * Debug action that requests a diagnostics report from the agent process, writes it to the IDE log
 * and then opens that log. It follows the same request, log, open sequence as the certificate
 * action, and its logger can likewise be replaced through the constructor.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.debug.DiagnosticsCommand
import com.github.cyvotia.debug.DiagnosticsCommandResponse
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.platform.utils.openIdeaLog
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

internal class LogDiagnosticsAction(private val log: Logger = GitHubLogger(LogDiagnosticsAction::class.java)) : AnAction() {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {

        // Blocks until the agent answers.
        val response: DiagnosticsCommandResponse = CopilotAgentProcessService.getInstance().executeCommand(DiagnosticsCommand()).get()

        // The whole report goes out in one call, so multi-line text stays together as a single log
        // entry.
        log.info(response.report)

        // Skipped when there is no project.
        e.project?.let { openIdeaLog(it) }
    }
}
