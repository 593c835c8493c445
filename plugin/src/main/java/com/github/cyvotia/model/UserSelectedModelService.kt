/*
 * Keeps, per project, which Copilot model the user picked for each model scope, and exposes the
 * model that is actually in effect as a state flow. Picks are stored as model keys in one mutable
 * flow per scope. getSelectedModelState combines a scope's key flow with the available models from
 * the application-level CompositeModelService, resolves a model, and caches the result per scope.
 * Quota fallback, migration and explicit selection all write into the key flows and bump a
 * counter, which the platform reads to decide when to save the keys, by scope name, to the
 * workspace file.
 */
package com.github.cyvotia.model

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.util.combineStates
import com.intellij.openapi.components.PersistentStateComponentWithModificationTracker
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import com.intellij.util.xmlb.annotations.XMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(
    name = "CopilotUserSelectedModel",
    storages = [Storage("\$WORKSPACE_FILE\$")]
)
class UserSelectedModelService : PersistentStateComponentWithModificationTracker<UserSelectedModelService.State> {

    /**
     * Persisted form, mapping scope name to model key; scopes with no pick are left out.
     */
    data class State(
        @get:XMap
        var selectedModels: Map<String, String> = emptyMap(),
    )

    private val modelService
        get() = application.service<CompositeModelService>()

    private val models
        get() = modelService.getModels()

    // Switches every scope that offers a chat fallback model to that model; the first fallback wins per scope.
    fun quotaExceeded() {
        // A scope already switched is skipped, so a later fallback model offered for the same
        // scope cannot overwrite the first one.
        val processedScopes = mutableSetOf<ModelScope>()
        models.sourceModels.value
            .filter { it.model.isChatFallback }
            .forEach { (fallbackModel, scopes) ->
                scopes.forEach { scope ->
                    if (processedScopes.add(scope)) {
                        // Goes through setSelectedModel, so a chat or agent scope switches both
                        // panels.
                        setSelectedModel(scope, fallbackModel)
                    }
                }
            }
    }

    private val userSelectedModelKeys = mutableMapOf<ModelScope, MutableStateFlow<String?>>()
    /**
     * Resolved flows, built lazily once per scope and reused on later calls.
     */
    private val selectedModels = mutableMapOf<ModelScope, StateFlow<CopilotModel?>>()

    fun getSelectedModelState(scope: ModelScope): StateFlow<CopilotModel?> {
        return selectedModels.computeIfAbsent(scope) {
            ensureSelectedModelStateExists(scope)
            // The call above creates the key flow, so the non-null assertion holds. If the stored
            // key no longer matches any available model, the auto-family model, then the chat
            // default, then the first model is chosen.
            combineStates(userSelectedModelKeys[scope]!!, models[scope]) { userSelectedModelKey, availableModels ->
                if (Logger.getInstance(UserSelectedModelService::class.java).isDebugEnabled) {
                    Logger.getInstance(UserSelectedModelService::class.java).debug(
                        "getSelectedModelState for scope=$scope, user selected key=$userSelectedModelKey, " +
                                "user selected model=${availableModels.firstOrNull { it.getKey() == userSelectedModelKey }?.getKey()}, " +
                                "chat default=${availableModels.firstOrNull { it.isChatDefault }?.modelName}, " +
                                "first=${availableModels.firstOrNull()?.modelName}"
                    )
                }
                // User's choice, then the "auto" family, then the chat default, then whatever comes first.
                availableModels.firstOrNull { it.getKey() == userSelectedModelKey }
                    ?: availableModels.firstOrNull { it.modelFamily == "auto" }
                    ?: availableModels.firstOrNull { it.isChatDefault }
                    ?: availableModels.firstOrNull()
            }
        }
    }

    /**
     * Snapshot of the resolved model; the first call also builds and caches the scope's flow.
     */
    fun getSelectedModel(scope: ModelScope) = getSelectedModelState(scope).value

    fun setSelectedModel(scope: ModelScope, model: CopilotModel) {
        fun execute(model: CopilotModel, scope: ModelScope) {
            ensureSelectedModelStateExists(scope)
            val previousValue = userSelectedModelKeys[scope]!!.value
            // Only the key is stored; the model itself is resolved against the available list in
            // getSelectedModelState.
            userSelectedModelKeys[scope]!!.value = model.getKey()
            Logger.getInstance(UserSelectedModelService::class.java).info("setSelectedModel execute: scope=$scope, previousValue=$previousValue, newKey=${model.getKey()}")
        }

        // Chat and agent panels share one selection.
        when (scope) {
            ModelScope.ChatPanel,
            ModelScope.AgentPanel -> {
                execute(model, ModelScope.ChatPanel)
                execute(model, ModelScope.AgentPanel)
            }

            else -> execute(model, scope)
        }
        // Bumped once per call, even when both panels changed, which tells the platform the state
        // needs saving.
        stateModificationCount += 1
    }

    /**
     * Takes over a model key chosen in the classic chat store; a scope the user already chose a
     * model for keeps it.
     */
    fun setSelectedModelForMigration(scope: ModelScope, modelKey: String) {
        ensureSelectedModelStateExists(scope)
        // Writes only while no key is set; when the scope already has a pick, both it and the
        // counter stay unchanged.
        if (userSelectedModelKeys[scope]!!.compareAndSet(null, modelKey)) {
            stateModificationCount += 1
        }
    }

    private fun ensureSelectedModelStateExists(scope: ModelScope) {
        // Every path that reads or writes a selection goes through here, so Unknown is rejected
        // everywhere.
        if (scope is ModelScope.Unknown) {
            throw IllegalArgumentException("Cannot get selected model for unknown scope $scope")
        }

        // Existing scopes skip the lock. Under the lock, putIfAbsent keeps a flow that was already
        // added, so existing subscribers stay attached.
        if (userSelectedModelKeys.contains(scope)) {
            return
        }

        synchronized(userSelectedModelKeys) {
            userSelectedModelKeys.putIfAbsent(scope, MutableStateFlow(null))
        }
    }

    /**
     * Example: model "x" from provider "p" gives "x#(p)"; a model without a provider gives just
     * "x".
     */
    private fun CopilotModel.getKey() = if (providerName != null) "${modelName}#(${providerName})" else modelName

    private var stateModificationCount = 0L


    override fun getStateModificationCount(): Long = stateModificationCount

    override fun getState(): State {
        return State(
            selectedModels = userSelectedModelKeys.mapNotNull {
                it.value.value?.let { modelKey ->
                    it.key.name to modelKey
                }
            }.toMap()
        )
    }

    override fun loadState(state: State) {
        synchronized(userSelectedModelKeys) {
            state.selectedModels.forEach { (scopeName, modelKey) ->
                val scope = ModelScope.fromName(scopeName)
                // Restored keys are written into any existing flow for the scope, so subscribers keep it.
                userSelectedModelKeys.getOrPut(scope) { MutableStateFlow(null) }.value = modelKey
            }
        }
    }
}
