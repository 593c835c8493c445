/*
 * Sends the coding agent's job requests to the shared agent process and turns each reply into a
 * Result. Each public method builds one JSON-RPC command and hands it to execute, which awaits the
 * agent's promise. The public methods then map the reply to what callers need: the whole jobs
 * response, just the file list, or Unit for a cancel. Errors come back as Result.failure instead
 * of being thrown, except coroutine cancellation.
 */
package com.github.cyvotia.github.codingAgent

import com.github.cyvotia.github.codingAgent.lsp.CancelCodingAgentJobCommand
import com.github.cyvotia.github.codingAgent.lsp.CodingAgentJobsResponse
import com.github.cyvotia.github.codingAgent.lsp.ListChangedFilesCommand
import com.github.cyvotia.github.codingAgent.lsp.SearchCodingAgentJobsCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CancellationException
import org.jetbrains.concurrency.await
import java.nio.file.Paths

/**
 * The coding agent's jobs of a project, asked from the agent: the pull requests of the project's
 * repositories, their changed files, and cancelling a job.
 */
@Service(Service.Level.PROJECT)
class GitHubCodingAgentJobsService(private val project: Project) {
    /**
     * The workspace folder is the project base path as a file URI; a project without a base path
     * sends null.
     */
    suspend fun searchCodingAgentJobs(): Result<CodingAgentJobsResponse> =
        execute(SearchCodingAgentJobsCommand(project.basePath?.let { Paths.get(it).toUri().toString() }))

    suspend fun listChangedFiles(number: Int, owner: String, repository: String): Result<List<GitHubChangedFile>> =
        execute(ListChangedFilesCommand(number, owner, repository)).map { it.files }

    /**
     * The agent's reply is dropped; callers only learn whether the cancel succeeded.
     */
    suspend fun cancelCodingAgentJob(id: String, owner: String, repository: String): Result<Unit> =
        execute(CancelCodingAgentJobCommand(id, owner, repository)).map { }

    private suspend fun <T> execute(command: JsonRpcCommand<T>): Result<T> {
        val promise = CopilotAgentProcessService.getInstance().executeCommand(command)
        return try {
            Result.success(promise.await())
        } catch (e: CancellationException) {
            // Cancelling the calling coroutine also cancels the pending promise, and the exception
            // is rethrown so the caller's cancellation still propagates.
            promise.cancel()
            throw e
        } catch (e: Exception) {
            // Any other exception, including an error answer from the agent, becomes a failed
            // Result.
            Result.failure(e)
        }
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): GitHubCodingAgentJobsService = project.service()
    }
}
