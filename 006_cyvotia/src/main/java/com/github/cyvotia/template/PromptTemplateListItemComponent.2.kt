package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.intellij.openapi.project.Project

/**
 * Builds one list item per template, keeping the input order.
 */
internal fun List<ConversationPromptTemplate>.toComponent(project: Project): List<PromptTemplateListItemComponent> =
    map { PromptTemplateListItemComponent(project, it) }
