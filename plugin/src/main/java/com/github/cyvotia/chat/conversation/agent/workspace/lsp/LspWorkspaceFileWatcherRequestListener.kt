/*
 * Turns a supplied function into a JSON-RPC listener for watched-files requests. The two type
 * getters tell the RPC layer which classes to read and write, and handleMessage runs the function
 * on the application executor pool and returns a promise that settles with its result or error.
 */
package com.github.cyvotia.chat.conversation.agent.workspace.lsp

import com.github.cyvotia.chat.conversation.agent.workspace.GetWatchedFilesRequest
import com.github.cyvotia.chat.conversation.agent.workspace.GetWatchedFilesResponse
import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceFileWatcherRequestListener
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import com.intellij.util.concurrency.AppExecutorUtil
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

/**
 * 'getWatchedFiles' request listener.
 */
class LspWorkspaceFileWatcherRequestListener(
    getWatchedFiles: (GetWatchedFilesRequest) -> GetWatchedFilesResponse,
) {
    val requestListener: JsonRpcRequestListener<GetWatchedFilesRequest, GetWatchedFilesResponse> =
        object : JsonRpcRequestListener<GetWatchedFilesRequest, GetWatchedFilesResponse> {
            override fun getRequestType(): Class<GetWatchedFilesRequest> {
                return GetWatchedFilesRequest::class.java
            }

            override fun getResponseType(): Class<GetWatchedFilesResponse> {
                return GetWatchedFilesResponse::class.java
            }

            override fun handleMessage(request: GetWatchedFilesRequest): Promise<GetWatchedFilesResponse> {
                // The promise is returned at once, before the work has run, so the caller never
                // blocks on file collection.
                return AsyncPromise<GetWatchedFilesResponse>().apply {
                    // Collects the watched files off the calling thread.
                    AppExecutorUtil.getAppExecutorService().execute {
                        try {
                            setResult(getWatchedFiles(request))
                        } catch (e: Throwable) {
                            setError(e)
                        }
                    }
                }
            }
        }

    /** Answers the agent's "copilot/watchedFiles" requests of the running agent process with the function. */
    companion object : WorkspaceFileWatcherRequestListener {
        const val METHOD = "copilot/watchedFiles"

        override fun init(getWatchedFiles: (GetWatchedFilesRequest) -> GetWatchedFilesResponse) {
            CopilotAgentProcessService.getInstance().addRequestListener(METHOD, LspWorkspaceFileWatcherRequestListener(getWatchedFiles).requestListener)
        }
    }
}
