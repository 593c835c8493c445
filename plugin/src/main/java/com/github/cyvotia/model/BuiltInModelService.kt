/*
 * Keeps an app-wide, observable list of built-in models from the agent process, each paired with
 * its set of scopes. An ObservableDataFetcher runs fetchModels, retries with backoff on failure
 * and logs each failure. Its result is mapped to ModelWithScopes and exposed through models. Auth
 * status drives the fetcher: a ready status triggers a refresh, and any other status resets the
 * list to empty.
 */
package com.github.cyvotia.model

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.models
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.status.isReady
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.github.cyvotia.util.BackOff
import com.github.cyvotia.util.FetcherStrategy
import com.github.cyvotia.util.ObservableDataFetcher
import com.github.cyvotia.util.mapState
import com.github.cyvotia.util.plus
import com.github.cyvotia.util.fetcher.BackOffFetcherStrategy
import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.concurrency.await

@Service(Service.Level.APP)
class BuiltInModelService(private val coroutineScope: CoroutineScope) {
    private val log = GitHubLogger(BuiltInModelService::class.java)

    // Use ObservableDataFetcher for reactive updates
    private val modelFetcher = ObservableDataFetcher(
        coroutineScope,
        { fetchModels() },
        emptyList(),
        BackOffFetcherStrategy(BackOff()) + object : FetcherStrategy {
            // Added to the backoff strategy with plus, so failures are both logged and retried.
            override suspend fun <T> onFailure(fetcher: ObservableDataFetcher<T>, e: Throwable) {
                log.warn("Error occurred trying to get built-in models", e)
            }
        }
    )

    /**
     * mapState gives a derived StateFlow that is recomputed whenever the fetcher publishes a new
     * list.
     */
    private val _models: StateFlow<List<ModelWithScopes<CopilotModel>>> =
        modelFetcher.result.mapState { state ->
            state.map { model ->
                ModelWithScopes(model, model.getScopeSet())
            }
        }

    /**
     * Prefer to collect this in a flow
     * This property is observable and will automatically update when models are fetched
     */
    val models: ScopedModelStateFlowAccessor<CopilotModel> = ScopedModelStateFlowAccessor(_models)

    init {
        // Subscribe to auth status changes to refresh models when ready
        subscribeToCopilotAuthStatus { status ->
            if (status.isReady()) {
                modelFetcher.refresh()
            } else {
                // While auth is not ready, the list is emptied directly instead of fetching.
                modelFetcher.setResult(emptyList())
            }
        }
    }

    private fun getAgentProcessService(): CopilotAgentProcessService {
        return CopilotAgentProcessService.getInstance()
    }

    /**
     * Pre-fetches models in the background and caches them.
     */
    fun refreshModels() {
        // Triggers the same fetch as a ready auth status, and the new list reaches subscribers of
        // models.
        modelFetcher.refresh()
    }

    /**
     * Fetches models from the server and filters out disabled ones.
     */
    private suspend fun fetchModels(): List<CopilotModel> {
        // Suspends until the agent's promise completes. A failure propagates to the fetcher's
        // strategy.
        val promise = getAgentProcessService().models()
        return promise.await()
            // Filter out disabled models
            .filter { it.modelPolicy?.state != "disabled" }
            // Sort by name
            .sortedBy { it.modelName }
            .toList()
    }

    /**
     * Each scope name is mapped through ModelScope.fromName, and duplicates collapse into one set
     * entry.
     */
    private fun CopilotModel.getScopeSet(): Set<ModelScope> =
        scopes.map { ModelScope.fromName(it) }.toSet()

    companion object {
        /**
         * Provider name used as a placeholder for the built-in models.
         */
        const val BUILTIN_PROVIDER_PLACEHOLDER = "copilot"
    }
}
