/*
 * Applies an InputContextAction to an immutable InputContextState and returns the resulting state,
 * so callers replace their state with the return value. Items are identified by URI: adding merges
 * the action's source into an existing item with that URI, and removals find items by URI or by
 * display name. Each item carries a set of sources, and removing the last source drops the item.
 * Branches that change nothing return the original state instance, except ClearAllItems, which
 * always copies.
 */
package com.github.cyvotia.agent.input

object InputContextReducer {

    fun reduce(state: InputContextState, action: InputContextAction): InputContextState {
        return when (action) {
            is InputContextAction.AddItems -> {
                // Merge logic: Deduplicate by URI.
                // If the item exists, add the source to its sources set.
                // If it's new, add it with that source.
                var updatedItems = state.contextItems

                // Each new item is checked against updatedItems rather than the original state, so
                // two entries with the same URI in one action collapse into a single item.
                action.items.forEach { newItem ->
                    val existingItem = updatedItems.find { it.uri == newItem.uri }
                    if (existingItem != null) {
                        // If the item already carries this source, nothing changes for it.
                        if (!existingItem.sources.contains(action.source)) {
                            val newSources = existingItem.sources + action.source
                            val updatedItem = existingItem.withSources(newSources)
                            // The old item is removed and the rebuilt one added, which keeps one
                            // item per URI; for example, sources {UI} plus a second source S gives
                            // {UI, S}.
                            updatedItems = updatedItems - existingItem + updatedItem
                        }
                    } else {
                        // A new item keeps any sources it already carries and gains the action's
                        // source, so an item with no sources added from UI is stored with {UI}.
                        val newSources = newItem.sources + action.source
                        val addedItem = newItem.withSources(newSources)
                        updatedItems = updatedItems + addedItem
                    }
                }

                // A no-op add, such as re-adding an item under a source it already has, returns
                // the identical state object instead of an equal copy.
                if (updatedItems == state.contextItems) state else state.copy(contextItems = updatedItems)
            }

            is InputContextAction.RemoveItem -> {
                // Find the item by URI
                val itemToRemove = state.contextItems.find { it.uri == action.item.uri }
                // Matching is by URI, so the stored item is removed even when action.item differs
                // from it in sources or other fields.
                if (itemToRemove != null) {
                    state.copy(contextItems = state.contextItems - itemToRemove)
                } else {
                    state
                }
            }

            is InputContextAction.RemoveItemByName -> {
                // Every item whose name matches is removed, not just the first, and Resource items
                // never match by name.
                val itemsToRemove = state.contextItems.filter { item ->
                    when (item) {
                        is ContextItem.File -> item.displayName == action.name
                        is ContextItem.Folder -> item.displayName == action.name
                        is ContextItem.SelectionRange -> item.displayName == action.name
                        is ContextItem.Tool -> {
                            // Tools are named by server and tool joined with an underscore; for
                            // example, server "git" and tool "log" match "git_log" or
                            // "git_log.tool-type".
                            val expectedDisplayName = "${item.serverName}_${item.toolName}"
                            // Match either the plain name or the name with a ".tool-type" suffix
                            expectedDisplayName == action.name || "$expectedDisplayName.tool-type" == action.name
                        }
                        is ContextItem.Resource -> false
                    }
                }
                if (itemsToRemove.isNotEmpty()) {
                    state.copy(contextItems = state.contextItems - itemsToRemove.toSet())
                } else {
                    state
                }
            }

            is InputContextAction.RemoveItemSource -> {
                val itemToUpdate = state.contextItems.find { it.uri == action.uri }
                // An unknown URI, or a source the item does not carry, leaves the state unchanged.
                if (itemToUpdate != null && itemToUpdate.sources.contains(action.source)) {
                    val newSources = itemToUpdate.sources - action.source
                    val updatedItems = if (newSources.isEmpty()) {
                        // No sources left, remove item entirely
                        state.contextItems - itemToUpdate
                    } else {
                        // Update item with remaining sources
                        val updatedItem = itemToUpdate.withSources(newSources)
                        (state.contextItems - itemToUpdate) + updatedItem
                    }
                    state.copy(contextItems = updatedItems)
                } else {
                    state
                }
            }

            is InputContextAction.ClearAllItems -> {
                // This always produces a new state, even when the set was already empty.
                state.copy(contextItems = emptySet())
            }
        }
    }
}
