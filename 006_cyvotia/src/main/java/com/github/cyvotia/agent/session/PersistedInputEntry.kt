/*
 * Converts one input-history entry between the in-memory Input form and an XML-storable form. The
 * query is kept as text, and each context item goes through ContextItemSerializer in both
 * directions.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.input.ContextItem
import com.intellij.util.xmlb.annotations.OptionTag
import com.intellij.util.xmlb.annotations.XCollection

data class PersistedInputEntry(
    @field:OptionTag("query") var query: String = "",
    @get:XCollection(propertyElementName = "contextItems", style = XCollection.Style.v2) var contextItems: MutableList<String> = mutableListOf(),
) {
    fun toInput(): Input<List<ContextItem>>? {
        // A blank query gives null, so callers using mapNotNull skip the whole entry.
        if (query.isBlank()) return null
        // Strings the serializer cannot restore are dropped. For example, three stored strings
        // with one unreadable string come back as two items.
        val items = contextItems.mapNotNull { ContextItemSerializer.deserialize(it) }
        return Input(query, items)
    }

    companion object {
        fun from(input: Input<List<ContextItem>>) = PersistedInputEntry(
            query = input.query,
            contextItems = input.extra.mapNotNull(ContextItemSerializer::serialize).toMutableList(),
        )
    }
}
