package com.github.cyvotia.context.group

import com.github.cyvotia.agent.input.ContextItem
import com.github.cyvotia.context.LookupItem
import com.github.cyvotia.context.TemplateVariableDescriptor
import javax.swing.Icon

/**
 * A searchable kind of context (files, tools, MCP resources). A picked item is turned into a
 * [ContextItem] and handed to the callback; groups leave out what is already attached.
 */
interface Group {
    val id: String
    val displayName: String
    val icon: Icon

    suspend fun search(query: String): List<LookupItem>

    fun handleSelection(item: LookupItem, callback: (ContextItem) -> Unit) = handleSelection(item, callback, null)

    /**
     * [templateVariableHandler] asks the user for the values of a URI template's variables:
     * (name, uriTemplate, variables, serverName, onValues).
     */
    fun handleSelection(
        item: LookupItem,
        callback: (ContextItem) -> Unit,
        templateVariableHandler: ((String, String, List<TemplateVariableDescriptor>, String, (Map<String, String>) -> Unit) -> Unit)?,
    )

    fun getExcludedUris(): Set<String>
}
