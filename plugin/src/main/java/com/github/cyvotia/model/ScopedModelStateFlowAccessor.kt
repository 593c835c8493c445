/*
 * Exposes a flowing list of models, each tagged with the scopes it belongs to, as derived flows:
 * the full list, one list per scope, and a map from scope to list. Every view is built from
 * sourceModels with mapState, so a new source list flows through to all of them without extra
 * wiring. Per-scope flows are built on first request and shared while held. The companion's
 * combine, map and filter, and the top-level helpers that call them, wrap a transformed source in
 * a new accessor with its own empty cache.
 */
package com.github.cyvotia.model

import com.github.cyvotia.util.combineStates
import com.github.cyvotia.util.mapState
import com.intellij.util.containers.ContainerUtil
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.ConcurrentMap

/**
 * StateFlow-based model accessor for scoped models that propagates state changes.
 * Allows observers to react to model list changes.
 * 
 * @param TModel The type of model
 * @property sourceModels StateFlow of models with their scope metadata
 */
class ScopedModelStateFlowAccessor<TModel>(
    val sourceModels: StateFlow<List<ModelWithScopes<TModel>>>,
) {
    /**
     * Values are weakly held, so a scope flow that no caller still references can be dropped and
     * is rebuilt by the next get. The keys also feed groupByScope.
     */
    private val filteredModelCache: ConcurrentMap<ModelScope, StateFlow<List<TModel>>> = ContainerUtil.createConcurrentWeakValueMap()
    
    /**
     * Models grouped by scope. Updates reactively when source models change.
     */
    val modelsByScope: StateFlow<Map<ModelScope, List<TModel>>> by lazy { groupByScope() }
    
    /**
     * All models regardless of scope. Updates reactively when source models change.
     */
    val unscoped: StateFlow<List<TModel>> by lazy {
        // Keeps source order and drops the scope tags. A model listed twice in the source appears
        // twice here.
        sourceModels.mapState { models ->
            models.map { it.model }
        }
    }
    
    /**
     * Returns a StateFlow of models available in the specified scope.
     * Filters from source models reactively - when source flow emits, all cached scope flows update automatically.
     * Flows are cached per scope in a weak-value map.
     *
     * @param scope The access scope to filter models by
     * @return StateFlow that emits filtered models when source models change
     */
    operator fun get(scope: ModelScope): StateFlow<List<TModel>> {
        // computeIfAbsent returns one shared flow per scope for as long as it stays cached.
        // Repeated calls don't stack extra mappings on the source.
        return filteredModelCache.computeIfAbsent(scope) {
            // A model matches when the scope is in its scopes collection. For example, with m1 in
            // {A, B} and m2 in {B}, get(B) yields [m1, m2] and get(A) yields [m1].
            sourceModels.mapState { models ->
                models.filter { scope in it.scopes }.map { it.model }
            }
        }
    }
    
    /**
     * Groups source models by scope, returning a StateFlow that updates when source changes.
     * Includes all scopes requested through [get] (even empty ones).
     */
    private fun groupByScope(): StateFlow<Map<ModelScope, List<TModel>>> {
        // A model with several scopes is added to each of their lists. With m1 in {A, B} and m2 in
        // {B}, the result is A=[m1], B=[m1, m2].
        return sourceModels.mapState { models ->
            val grouped = LinkedHashMap<ModelScope, MutableList<TModel>>()
            for (modelWithScopes in models) {
                for (scope in modelWithScopes.scopes) {
                    grouped.getOrPut(scope) { mutableListOf() }.add(modelWithScopes.model)
                }
            }
            
            // Include scopes we've already seen (even if empty now)
            for (scope in filteredModelCache.keys) {
                // Reads the cache keys when the transform runs. A scope whose cached flow was
                // already dropped no longer gets an empty entry.
                grouped.putIfAbsent(scope, mutableListOf())
            }
            
            grouped
        }
    }
    
    companion object {
        /**
         * Combines two ScopedModelStateFlowAccessor instances into one.
         * The resulting accessor will contain models from both sources.
         */
        fun <TModel> combine(
            accessor1: ScopedModelStateFlowAccessor<TModel>,
            accessor2: ScopedModelStateFlowAccessor<TModel>
        ): ScopedModelStateFlowAccessor<TModel> {
            // Concatenates the two lists with accessor1's models first. A model present in both
            // sources appears twice, and its scope tags are not merged.
            val combinedFlow = combineStates(
                accessor1.sourceModels,
                accessor2.sourceModels
            ) { models1, models2 ->
                models1 + models2
            }
            
            // The result keeps no link to either input's cache, so scopes requested there don't
            // show up in its modelsByScope.
            return ScopedModelStateFlowAccessor(combinedFlow)
        }
        
        /**
         * Maps the models in a ScopedModelStateFlowAccessor to a new type.
         * Preserves the scope metadata for each model.
         */
        fun <TModel, RModel> map(
            accessor: ScopedModelStateFlowAccessor<TModel>,
            mapper: (TModel) -> RModel
        ): ScopedModelStateFlowAccessor<RModel> {
            // The mapper runs again for every model each time the source emits, so it should be
            // cheap and free of side effects.
            val mappedFlow = accessor.sourceModels.mapState { models ->
                models.map { ModelWithScopes(mapper(it.model), it.scopes) }
            }
            return ScopedModelStateFlowAccessor(mappedFlow)
        }
        
        /**
         * Filters models in a ScopedModelStateFlowAccessor based on a predicate.
         * Applies the predicate to the model data while preserving scope information.
         */
        fun <TModel> filter(
            accessor: ScopedModelStateFlowAccessor<TModel>,
            predicate: (TModel) -> Boolean
        ): ScopedModelStateFlowAccessor<TModel> {
            // The predicate is re-evaluated on every emission and only sees the model, never its
            // scopes.
            val filteredFlow = accessor.sourceModels.mapState { models ->
                models.filter { predicate(it.model) }
            }
            return ScopedModelStateFlowAccessor(filteredFlow)
        }
    }
}

// Top-level helpers delegating to the companion
fun <TModel> combineScopedModelStateAccessors(
    accessor1: ScopedModelStateFlowAccessor<TModel>,
    accessor2: ScopedModelStateFlowAccessor<TModel>
): ScopedModelStateFlowAccessor<TModel> {
    // Delegates to the companion's combine, with the same ordering and duplicates.
    return ScopedModelStateFlowAccessor.combine(accessor1, accessor2)
}

fun <TModel, RModel> ScopedModelStateFlowAccessor<TModel>.map(
    mapper: (TModel) -> RModel
): ScopedModelStateFlowAccessor<RModel> {
    // Extension form of the companion's map, delegating to it.
    return ScopedModelStateFlowAccessor.map(this, mapper)
}

fun <TModel> ScopedModelStateFlowAccessor<TModel>.filter(
    predicate: (TModel) -> Boolean
): ScopedModelStateFlowAccessor<TModel> {
    // Extension form of the companion's filter, delegating to it.
    return ScopedModelStateFlowAccessor.filter(this, predicate)
}
