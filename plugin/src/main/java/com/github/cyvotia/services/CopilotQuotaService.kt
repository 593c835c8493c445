/*
 * Keeps an app-wide, observable cache of the signed-in account's quota, fetched from the agent
 * process through a debounced fetcher whose failure strategy logs the cause. A collector started
 * in init ties the cache to sign-in state: a Ready status triggers a refresh, and any other status
 * replaces the cache with an empty state. Callers read quotaInfo or getCachedQuotaInfo and can ask
 * for a background refresh. fetchQuota checks auth again after the agent replies, so a late reply
 * cannot fill the cache after sign-out.
 */
package com.github.cyvotia.services

import com.github.cyvotia.chat.conversation.agent.rpc.command.CheckQuotaCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.QuotaResponse
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.executeCommandAsync
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.status.CopilotAuthStatus
import com.github.cyvotia.status.CopilotAuthStatusService
import com.github.cyvotia.util.FetcherStrategy
import com.github.cyvotia.util.InitState
import com.github.cyvotia.util.ObservableDataFetcher
import com.github.cyvotia.util.plus
import com.github.cyvotia.util.whenReady
import com.github.cyvotia.util.fetcher.DebounceFetcherStrategy
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
class CopilotQuotaService(
    private val coroutineScope: CoroutineScope,
) : Disposable {
    private val log = GitHubLogger(CopilotQuotaService::class.java)

    companion object {
        fun getInstance(): CopilotQuotaService = service()
    }

    /**
     * The initial state has no response, so quotaInfo reports a null quotaResponse until a fetch
     * succeeds. The added failure strategy only logs; what result stays published after a failure
     * is up to ObservableDataFetcher.
     */
    private val quotaFetcher =
        ObservableDataFetcher(
            coroutineScope,
            { fetchQuota() },
            QuotaInfoState(null, Instant.now()),
            DebounceFetcherStrategy() +
                object : FetcherStrategy {
                    override suspend fun <T> onFailure(
                        fetcher: ObservableDataFetcher<T>,
                        cause: Throwable,
                    ) {
                        log.warn("Error occurred trying to get quota info", cause)
                    }
                },
        )

    /**
     * This is looked up on every access instead of being held in a field.
     */
    private val agentProcessService
        get() = CopilotAgentProcessService.getInstance()

    val quotaInfo: StateFlow<QuotaInfoState> = quotaFetcher.result

    init {
        // Monitor authentication status changes
        coroutineScope.launch {
            // collectLatest drops unfinished handling of an older status when a newer one arrives.
            // A status other than Ready clears the cache, so no stale quota stays visible.
            CopilotAuthStatusService.getInstance()
                .authStatus
                .whenReady()
                .collectLatest { authStatus ->
                    if (authStatus is CopilotAuthStatus.Ready) {
                        log.debug("User signed in (Ready status), refreshing quota data for user: ${authStatus.user.name}")
                        quotaFetcher.refresh()
                    } else {
                        log.debug("Copilot auth status changed to: ${authStatus::class.simpleName}, clearing quota cache")
                        quotaFetcher.setResult(QuotaInfoState(null, Instant.now()))
                    }
                }
        }
    }

    // Fetch quota from agent
    private suspend fun fetchQuota(): QuotaInfoState {
        // The cast expects the command to answer with a QuotaResponse; any other reply type throws
        // ClassCastException inside the fetch.
        val response =
            agentProcessService.executeCommandAsync(CheckQuotaCommand())
                as QuotaResponse
        // A sign-out while the request was out must not bring the previous account's quota back.
        if ((CopilotAuthStatusService.getInstance().authStatus.value as? InitState.Ready<CopilotAuthStatus>)?.value !is CopilotAuthStatus.Ready) {
            // Only InitState.Ready wrapping CopilotAuthStatus.Ready counts as signed in, so a
            // status that is not yet initialised also yields the empty state.
            return QuotaInfoState(null, Instant.now())
        }
        return QuotaInfoState(response, Instant.now())
    }

    /**
     * This returns the value cached before this call; the refresh it starts lands later, so an
     * early call can return null.
     */
    fun getCachedQuotaInfo(): QuotaResponse? {
        // Kick off the refresh logic in the background to update cache
        quotaFetcher.refresh()
        // Return cached value synchronously
        return quotaInfo.value.quotaResponse
    }

    fun refreshQuotaInBackground() {
        quotaFetcher.refresh()
    }

    override fun dispose() {
        // Cancelling the injected scope stops the auth collector and anything else launched in it.
        coroutineScope.cancel()
    }
}
