/*
 * Keeps application-wide, observable lists of bring-your-own-key models and API keys by sending
 * commands to the agent process and caching the replies in two fetchers. Each model is paired with
 * the UI scopes it may appear in and exposed through models, while apiKeys exposes the raw key
 * list. Both caches refresh when the auth status becomes ready and are emptied while it is not.
 * They are force-refreshed when the BYOK feature flag flips or when a save or delete command
 * reports success.
 */
package com.github.cyvotia.model

import com.github.cyvotia.chat.conversation.agent.rpc.command.BYOKModelCapabilities
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.ApiKeyInfo
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKDeleteApiKeyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKDeleteModelCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKListApiKeysCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKListModelsCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKSaveApiKeyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKSaveModelCommand
import com.github.cyvotia.featureflags.CopilotFeatureFlags
import com.github.cyvotia.featureflags.CopilotFeatureFlagsListener
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.executeCommandAsync
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.status.isReady
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.github.cyvotia.util.BackOff
import com.github.cyvotia.util.FetcherStrategy
import com.github.cyvotia.util.ObservableDataFetcher
import com.github.cyvotia.util.fetcher.BackOffFetcherStrategy
import com.github.cyvotia.util.mapState
import com.github.cyvotia.util.plus
import com.intellij.openapi.components.Service
import com.intellij.util.getApplication
import kotlinx.coroutines.CoroutineScope

/**
 * One instance per application; the injected coroutineScope is handed to both fetchers and runs
 * their refresh work.
 */
@Service(Service.Level.APP)
class BYOKModelService(private val coroutineScope: CoroutineScope) {
    private val log = GitHubLogger(BYOKModelService::class.java)

    /**
     * Looked up on every access rather than stored in a field.
     */
    private val agentProcessService
        get() = CopilotAgentProcessService.getInstance()

    // Model management

    private val modelFetcher: ObservableDataFetcher<List<BYOKModel>> =
        ObservableDataFetcher(coroutineScope, {
            // Runs on each refresh; failures go to the back-off strategy combined with the logging
            // strategy below.
            fetchModels()
        }, initialValue = listOf(), BackOffFetcherStrategy(BackOff()).plus(
            object : FetcherStrategy {
                // Added with plus, so every failed model fetch is also logged as a warning.
                override suspend fun <T> onFailure(fetcher: ObservableDataFetcher<T>, e: Throwable) {
                    log.warn("Error occurred trying to get BYOK models", e)
                }
            }
        ))

    /**
     * Holds the last fetched list; it is read through value in getModelsForProvider and
     * overwritten directly in init when auth is not ready.
     */
    private val _unscopedModels = modelFetcher.result

    private fun getScopes(model: BYOKModel): Set<ModelScope> {
        // A model with no capability info gets only ChatPanel and Inline. A model with
        // capabilities also gets EditPanel, plus AgentPanel when toolCalling is true. For example,
        // toolCalling false gives {ChatPanel, Inline, EditPanel}.
        val modelCapabilities = model.modelCapabilities ?: return setOf(ModelScope.ChatPanel, ModelScope.Inline)
        val scopes = mutableSetOf(
            ModelScope.ChatPanel, ModelScope.Inline, ModelScope.EditPanel
        )
        if (modelCapabilities.toolCalling) {
            scopes += ModelScope.AgentPanel
        }

        return scopes
    }

    /**
     * Derived from the unscoped list and recomputed whenever it changes, so clearing the fetcher
     * also empties models.
     */
    private val _models =
        _unscopedModels
            .mapState { it.map { m -> ModelWithScopes(m, getScopes(m)) } }
    val models = ScopedModelStateFlowAccessor(_models)

    // API Key management
    private val apiKeyFetcher: ObservableDataFetcher<List<ApiKeyInfo>> =
        ObservableDataFetcher(coroutineScope, {
            fetchApiKeys()
        }, initialValue = listOf(), BackOffFetcherStrategy(BackOff()).plus(
            object : FetcherStrategy {
                override suspend fun <T> onFailure(fetcher: ObservableDataFetcher<T>, e: Throwable) {
                    log.warn("Error occurred trying to get BYOK API keys", e)
                }
            }
        ))

    val apiKeys = apiKeyFetcher.result

    init {
        // Ready triggers a normal refresh. Any other status wipes both caches so stale entries are
        // not shown.
        subscribeToCopilotAuthStatus { copilotAuthStatus ->
            if (copilotAuthStatus.isReady()) {
                modelFetcher.refresh()
                apiKeyFetcher.refresh()
            } else {
                // clear all cached data while the auth status isn't ready
                modelFetcher.setResult(emptyList())
                apiKeyFetcher.setResult(emptyList())
            }
        }

        // Refresh models and API keys whenever the BYOK feature flag changes
        getApplication().messageBus.connect()
            .subscribe(
                CopilotFeatureFlagsListener.TOPIC,
                object : CopilotFeatureFlagsListener {
                    // Starts as null so the first flag notification always forces a refresh,
                    // whatever its value.
                    var wasBYOKEnabled: Boolean? = null
                    override fun onFeatureFlags(featureFlags: CopilotFeatureFlags) {
                        val isBYOKEnabled = featureFlags.isBYOKEnabled
                        // Repeated notifications carrying the same value are ignored, so only an
                        // actual change refetches.
                        if (wasBYOKEnabled != isBYOKEnabled) {
                            wasBYOKEnabled = isBYOKEnabled
                            // Forced because the flag decides whether listModels returns anything,
                            // so a result cached under the old value may be wrong.
                            modelFetcher.refresh(forceEvenIfLastRefreshWasSuccess = true)
                            apiKeyFetcher.refresh(forceEvenIfLastRefreshWasSuccess = true)
                        }
                    }
                }
            )
    }

    /**
     * Not forced, so whether it refetches is up to the fetcher's own rules.
     */
    fun refreshModels() {
        modelFetcher.refresh()
    }

    private suspend fun fetchModels(): List<BYOKModel> {
        return listModels()
    }

    /**
     * Azure is answered from the cached list, filtered by provider name. Every other provider is
     * queried from the agent with enableFetchUrl set to true.
     */
    suspend fun getModelsForProvider(providerName: String): List<BYOKModel> {
        // Azure models are taken from the cached list instead of being fetched
        if (providerName == "Azure") {
            return _unscopedModels.value.filter { it.providerName == providerName }
        }

        return listModels(providerName, enableFetchUrl = true)
    }

    suspend fun listModels(providerName: String? = null, enableFetchUrl: Boolean = false): List<BYOKModel> {
        // With the flag off, no command is sent and the result is empty. The model fetcher
        // therefore caches an empty list.
        if (!FeatureFlagManager.isBYOKEnabled()) {
            return emptyList()
        }

        val command = BYOKListModelsCommand(providerName = providerName, enableFetchUrl = enableFetchUrl)
        // A null reply, or one without models, yields an empty list rather than an error.
        val commandResponse = agentProcessService.executeCommandAsync(command)
        return commandResponse?.models ?: emptyList()
    }

    /**
     * Sends all arguments as one save command. Both caches refresh only when the reply says
     * success is true, so a null or failed reply leaves them unchanged and is not reported to the
     * caller.
     */
    suspend fun saveModel(
        providerName: String,
        modelId: String,
        isRegistered: Boolean,
        isCustomModel: Boolean,
        deploymentUrl: String? = null,
        apiKey: String? = null,
        modelCapabilities: BYOKModelCapabilities? = null,
    ) {
        val command = BYOKSaveModelCommand(
            providerName = providerName,
            modelId = modelId,
            isRegistered = isRegistered,
            isCustomModel = isCustomModel,
            deploymentUrl = deploymentUrl,
            apiKey = apiKey,
            modelCapabilities = modelCapabilities
        )
        val response = agentProcessService.executeCommandAsync(command)
        if (response?.success == true) {
            // Both lists are refreshed because the command can carry an apiKey as well as the
            // model.
            modelFetcher.refresh(forceEvenIfLastRefreshWasSuccess = true)
            apiKeyFetcher.refresh(forceEvenIfLastRefreshWasSuccess = true)
        }
    }

    /**
     * Same pattern as saveModel: both caches are force-refreshed only on an explicit success.
     */
    suspend fun deleteModel(providerName: String, modelId: String) {
        val command = BYOKDeleteModelCommand(providerName = providerName, modelId = modelId)
        val response = agentProcessService.executeCommandAsync(command)
        if (response?.success == true) {
            modelFetcher.refresh(forceEvenIfLastRefreshWasSuccess = true)
            apiKeyFetcher.refresh(forceEvenIfLastRefreshWasSuccess = true)
        }
    }

    private suspend fun fetchApiKeys(): List<ApiKeyInfo> {
        // Both constructor arguments are null, so no filter is passed. Unlike listModels, this is
        // not gated by the feature flag.
        val command = BYOKListApiKeysCommand(null, null)
        val commandResponse = agentProcessService.executeCommandAsync(command)
        return commandResponse?.apiKeys ?: emptyList()
    }

    fun refreshApiKeys() {
        apiKeyFetcher.refresh()
    }

    /**
     * On success both lists are force-refreshed, so the model list is reloaded alongside the keys.
     */
    suspend fun saveApiKey(providerName: String, apiKey: String, modelId: String? = null) {
        val command = BYOKSaveApiKeyCommand(providerName = providerName, apiKey = apiKey, modelId = modelId)
        val commandResponse = agentProcessService.executeCommandAsync(command)
        if (commandResponse?.success == true) {
            modelFetcher.refresh(forceEvenIfLastRefreshWasSuccess = true)
            apiKeyFetcher.refresh(forceEvenIfLastRefreshWasSuccess = true)
        }
    }

    /**
     * Refreshes nothing if the reply is null or unsuccessful.
     */
    suspend fun deleteApiKey(providerName: String) {
        val command = BYOKDeleteApiKeyCommand(providerName = providerName)
        val commandResponse = agentProcessService.executeCommandAsync(command)
        if (commandResponse?.success == true) {
            modelFetcher.refresh(forceEvenIfLastRefreshWasSuccess = true)
            apiKeyFetcher.refresh(forceEvenIfLastRefreshWasSuccess = true)
        }
    }
}
