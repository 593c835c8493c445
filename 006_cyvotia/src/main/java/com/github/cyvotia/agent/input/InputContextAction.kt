package com.github.cyvotia.agent.input

/**
 * Actions that can modify the [InputContextState].
 */
sealed class InputContextAction {

    /**
     * Add items to the context from a specific source.
     * Items with the same URI are deduplicated.
     */
    data class AddItems(
        val items: List<ContextItem>,
        val source: ContextSource = ContextSource.UI
    ) : InputContextAction()

    /** Remove a single item from context */
    data class RemoveItem(val item: ContextItem) : InputContextAction()

    /** Remove items by name */
    data class RemoveItemByName(val name: String) : InputContextAction()

    /** Remove a specific source from an item. If the item is left with no sources, it is removed. */
    data class RemoveItemSource(val uri: String, val source: ContextSource) : InputContextAction()

    /** Clear all items from context */
    data object ClearAllItems : InputContextAction()
}
