package com.github.cyvotia.model

/**
 * Represents a model with its associated scopes
 */
data class ModelWithScopes<TModel>(
    val model: TModel,
    val scopes: Set<ModelScope>,
)
