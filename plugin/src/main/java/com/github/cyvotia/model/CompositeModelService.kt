/*
 * Merges the built-in models with the registered BYOK models into one scoped accessor, and looks
 * up single models by name or ModelId in the matching source. This application service gets its
 * coroutine scope from the constructor and, on creation, starts a loop that refreshes both sources
 * every thirty minutes; refreshModels can also be called directly. The two sub-services are
 * fetched from the application on every call instead of being held in fields.
 */
package com.github.cyvotia.model

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.convertToCopilotModel
import com.github.cyvotia.chat.input.ModelId
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.application
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
@State(name = "Model", storages = [Storage("github-copilot.xml")])
class CompositeModelService(
    private val coroutineScope: CoroutineScope,
) {
    companion object {
        private val REFRESH_INTERVAL = 30.toDuration(DurationUnit.MINUTES)
    }

    init {
        // Refresh both BuiltInModelService and BYOKModelService on schedule.
        refreshOnSchedule(coroutineScope)
    }

    private fun getBuiltInModelService(): BuiltInModelService {
        return application.service<BuiltInModelService>()
    }

    private fun getBYOKModelService(): BYOKModelService {
        return application.service<BYOKModelService>()
    }

    private fun getBuiltInModels(): ScopedModelStateFlowAccessor<CopilotModel> {
        return getBuiltInModelService().models
    }

    private fun getBYOKModels(): ScopedModelStateFlowAccessor<CopilotModel> {
        val byokService = getBYOKModelService()
        // Unregistered BYOK entries are dropped before conversion, so neither getModels nor the
        // BYOK branch of getModel ever returns them.
        return byokService.models
            .filter { it.isRegistered }
            .map { it.convertToCopilotModel() }
    }

    fun getModels(): ScopedModelStateFlowAccessor<CopilotModel> {
        val builtinScopedAccessor = getBuiltInModels()
        val byokScopedAccessor = getBYOKModels()

        return combineScopedModelStateAccessors(
            builtinScopedAccessor,
            byokScopedAccessor
        )
    }

    fun refreshModels() {
        // Both refreshes run one after the other on the caller's thread, built-in first, so an
        // exception from the built-in refresh means the BYOK refresh is not reached.
        getBuiltInModelService().refreshModels()
        getBYOKModelService().refreshModels()
    }

    private fun refreshOnSchedule(scope: CoroutineScope): Job =
        scope.launch(CoroutineName("copilot.refresh.models") + Dispatchers.Default) {
            // The delay comes before the refresh, so the first scheduled refresh happens one full
            // interval after the service is created. The loop ends when the scope is cancelled,
            // because delay then throws a cancellation exception.
            while (isActive) {
                delay(REFRESH_INTERVAL)
                refreshModels()
            }
        }

    /**
     * Get model by name.
     * An empty provider or "copilot" looks up built-in models, any other provider looks up BYOK models.
     *
     * @param modelName The model name
     * @param providerName The provider name
     * @return The matching CopilotModel or null
     */
    fun getModel(modelName: String, providerName: String? = null): CopilotModel? {
        // Example: ("gpt", null), ("gpt", "") and ("gpt", "copilot") all become
        // BuiltIn.ByName("gpt"), while ("gpt", "myProvider") becomes BYOK.ByName("gpt",
        // "myProvider").
        val modelId = if (providerName.isNullOrEmpty() || providerName == "copilot") {
            ModelId.BuiltIn.ByName(modelName)
        } else {
            ModelId.BYOK.ByName(modelName, providerName)
        }
        return getModel(modelId)
    }

    /**
     * Get model by ModelId.
     * Supports BYOK models (with provider) and built-in models.
     *
     * @param modelId The model ID to find
     * @return The matching CopilotModel or null
     */
    fun getModel(modelId: ModelId): CopilotModel? {
        // Each branch reads the list's current value once and returns the first match in list
        // order, or null when the list is empty or has no match.
        return when (modelId) {
            is ModelId.BuiltIn -> {
                val builtInModels = getBuiltInModels().unscoped.value
                builtInModels.find { it.matchModelId(modelId) }
            }

            is ModelId.BYOK -> {
                val byokModels = getBYOKModels().unscoped.value
                byokModels.find { it.matchModelId(modelId) }
            }
        }
    }
}
