/*
 * Builds a ModelId key from a model and tests whether a model matches a key, so a model can be
 * stored by its key and found again later. Outside the built-in kinds, a match also needs the
 * provider names to be equal.
 */
@file:JvmName("ModelIdKt")

package com.github.cyvotia.model

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.input.ModelId

/**
 * Convert a CopilotModel to its ModelId.
 * Uses byId() for chat fallback models, byFamily() for regular models.
 */
fun CopilotModel.toModelId(): ModelId = when (isChatFallback) {
    // Chat fallback models are keyed by id. Every other model takes the family key, so models that
    // share a family can share a key, and a lookup then returns the first one in list order.
    true -> ModelId.forModel(this).byId()
    false -> ModelId.forModel(this).byFamily()
}

/**
 * Check if a CopilotModel matches the given ModelId.
 *
 * Matching logic:
 * 1. For BYOK models, provider must match
 * 2. For BuiltIn models, match by id, family, or name
 */
fun CopilotModel.matchModelId(modelId: ModelId): Boolean = when (modelId) {
    is ModelId.BuiltIn.ByFamily -> modelFamily == modelId.model
    is ModelId.BuiltIn.ByName -> modelName == modelId.model
    is ModelId.BuiltIn.ById -> id == modelId.model
    is ModelId.BYOK.ByFamily -> modelFamily == modelId.model && providerName == modelId.providerName
    is ModelId.BYOK.ByName -> modelName == modelId.model && providerName == modelId.providerName
    is ModelId.BYOK.ById -> id == modelId.model && providerName == modelId.providerName
}
