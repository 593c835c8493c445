package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * Top-level shared instance; the agent process service is supplied through a lambda, not a fixed
 * reference.
 */
val fetchService = FetchService { CopilotAgentProcessService.getInstance() }

/** The fetches the agent asked for that are still running, by their work-done token. */
class FetchService(private val agentProcessService: () -> CopilotAgentProcessService) {
    private val fetchers = ConcurrentHashMap<String, Fetcher>()

    /** Starts [request]; the future completes with status and headers, the body follows to the agent. */
    fun fetch(request: FetchRequest): CompletableFuture<FetchResult> {
        val fetcher = Fetcher(request, agentProcessService(), this)
        fetchers.put(request.workDoneToken, fetcher)?.cancel()
        return try {
            fetcher.sendAsync()
        } catch (e: Exception) {
            fetchers.remove(request.workDoneToken)
            throw e
        }
    }

    fun cancel(workDoneToken: String) {
        fetchers.remove(workDoneToken)?.cancel()
    }

    fun disconnectAll() {
        fetchers.keys.toList().forEach(::cancel)
    }

    /** Forgets a fetch whose body has ended. */
    fun remove(workDoneToken: String) {
        fetchers.remove(workDoneToken)
    }
}
