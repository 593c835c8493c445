/*
 * Defines how prompt templates are looked up by text filter and scope; the companion's init
 * returns the single shared instance held by PromptTemplateServiceProvider.
 */
package com.github.cyvotia.chat.input.prompt.templates

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate

interface PromptTemplateService {
    companion object {
        const val PROMPT_TEMPLATE_TRIGGER = '/'
        fun init(): PromptTemplateService {
            return PromptTemplateServiceProvider.get()
        }
    }

    fun getPromptTemplates(
        filter: String = "",
        scopes: List<PromptTemplateScope> = emptyList()
    ): List<ConversationPromptTemplate>
}
