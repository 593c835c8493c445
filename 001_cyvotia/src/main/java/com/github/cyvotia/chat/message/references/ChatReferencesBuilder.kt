/*
 * Gathers chat references, ignoring any entry already present under equality and keeping
 * first-seen order, then builds a list with file references first and web search references after.
 */
package com.github.cyvotia.chat.message.references

class ChatReferencesBuilder {

    private val fileReferences = LinkedHashSet<FileChatReference>()
    private val webSearchReferences = LinkedHashSet<WebSearchChatReference>()

    fun addReference(reference: ChatReference): ChatReferencesBuilder {
        when (reference) {
            is FileChatReference -> fileReferences.add(reference)
            is WebSearchChatReference -> webSearchReferences.add(reference)
        }
        return this
    }

    fun addReferences(references: List<ChatReference>): ChatReferencesBuilder {
        references.forEach { addReference(it) }
        return this
    }

    fun build(): List<ChatReference> {
        // For each URI, keep only the references with a range if there are any
        val filteredFileReferences = fileReferences.groupBy { it.uri }.flatMap { (_, referencesWithUri) ->
            referencesWithUri.filter { it.range != null }.ifEmpty { referencesWithUri }
        }
        return (filteredFileReferences + webSearchReferences).toList()
    }

}
