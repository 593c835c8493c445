/*
 * DEFAULT looks up the agent service and calls onUnknown when the lookup fails or the agent is not
 * running. Otherwise it sends a CheckFileStatusCommand, whose promise passes a result to onStatus
 * and an error to onUnknown, so callers handle both outcomes through the callbacks and never
 * through a return value.
 */
package com.github.cyvotia.status

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.CheckFileStatusCommand
import com.github.cyvotia.lang.agent.commands.CheckFileStatusResult
import com.github.cyvotia.platform.utils.observability.GitHubLogger

/**
 * Asks the agent whether a file is excluded from its context. onStatus gets the answer; onUnknown
 * runs when there is none (agent not running, request failed).
 */
interface FileStatusService {
    fun checkFileStatus(fileUri: String, onUnknown: () -> Unit, onStatus: (CheckFileStatusResult) -> Unit)

    companion object {
        private val log = GitHubLogger(FileStatusService::class.java)

        val DEFAULT: FileStatusService = object : FileStatusService {
            override fun checkFileStatus(fileUri: String, onUnknown: () -> Unit, onStatus: (CheckFileStatusResult) -> Unit) {
                // An Exception from the lookup is treated like a missing agent, so it ends in
                // onUnknown instead of reaching the caller.
                val agent = try {
                    CopilotAgentProcessService.getInstance()
                } catch (e: Exception) {
                    null
                }
                if (agent == null || !agent.isRunning) {
                    onUnknown()
                    return
                }
                // The callbacks run when the promise settles, which may be after checkFileStatus
                // has returned.
                agent.executeCommand(CheckFileStatusCommand(fileUri))
                    .onSuccess { onStatus(it) }
                    .onError {
                        log.debug("File status check failed for $fileUri: ${it.message}")
                        onUnknown()
                    }
            }
        }
    }
}
