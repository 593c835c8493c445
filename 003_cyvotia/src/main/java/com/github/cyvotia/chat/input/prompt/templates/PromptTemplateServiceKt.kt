/*
 * Offers a top-level factory that returns the shared prompt template service, plus a search over
 * templates keyed by command that matches the filter, ignoring case, against keys and
 * descriptions.
 */
@file:JvmName("PromptTemplateServiceKt")

package com.github.cyvotia.chat.input.prompt.templates

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate

fun PromptTemplateService(): PromptTemplateService {
    return PromptTemplateServiceProvider.get()
}

fun Map<String, ConversationPromptTemplate>.filterCommands(filter: String): List<ConversationPromptTemplate> {

    val inCommandStartingWithFilter = this.filter {
        it.key.startsWith(filter, ignoreCase = true)
    }.values.toSet()
    val inCommandContainingFilter = this.filter {
        it.key.contains(filter, ignoreCase = true)
    }.values.toSet()
    val inDescriptionStartingWithFilter = this.filter {
        it.value.description.startsWith(filter, ignoreCase = true)
    }.values.toSet()
    val inDescriptionContainingFilter = this.filter {
        it.value.description.contains(filter, ignoreCase = true)
    }.values.toSet()

    // Union keeps first-seen order, so key-prefix matches come first, then other key matches, then
    // description matches; for example, the filter "fi" lists "fix" before "refine". Each contains
    // set already includes its startsWith set, so the startsWith sets only set the order.
    return (
            inCommandStartingWithFilter union inCommandContainingFilter union
                    inDescriptionStartingWithFilter union inDescriptionContainingFilter
            ).toList()
}
