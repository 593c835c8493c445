/*
 * Debug action that asks the agent process for the CA certificates it uses, writes their count and
 * then their full list to the IDE log, and finally opens that log for the current project. The
 * request, logging and opening happen strictly in that order within one call. The logger defaults
 * to one bound to this class and can be replaced through the constructor.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.debug.ListCertificatesCommand
import com.github.cyvotia.debug.ListCertificatesCommandResponse
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.platform.utils.openIdeaLog
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

internal class LogCertificatesAction(private val log: Logger = GitHubLogger(LogCertificatesAction::class.java)) : AnAction() {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {

        // Blocks until the agent answers.
        val response: ListCertificatesCommandResponse = CopilotAgentProcessService.getInstance().executeCommand(ListCertificatesCommand()).get()

        // The count is a separate entry written before the list; with no certificates the count is
        // 0 and the list entry is an empty string.
        log.info("Using ${response.certificates.size} CA Certificates:")
        log.info(response.certificates.joinToString("\n"))

        // Opening the log happens only after both entries are written, and is skipped when the
        // event has no project.
        e.project?.let { openIdeaLog(it) }
    }
}
