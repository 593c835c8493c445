package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate

/** Pairs a prompt template with the set of sources it was loaded from. */
private data class TaggedPromptTemplate(val template: ConversationPromptTemplate, val sources: Set<PromptTemplateSource>)
