/*
 * Wraps each prompt template in its own list-row component, keeping the input order.
 */
@file:JvmName("PromptTemplateListItemComponentKt")

package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate

internal fun List<ConversationPromptTemplate>.toComponent(): List<PromptTemplateListItemComponent> =
    map { PromptTemplateListItemComponent(it) }
