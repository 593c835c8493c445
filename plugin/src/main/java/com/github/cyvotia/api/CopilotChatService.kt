package com.github.cyvotia.api

import com.intellij.openapi.actionSystem.DataContext

/**
 * The public chat API of a project: another plugin sends a query to the agent chat with the
 * options it sets on the builder.
 */
interface CopilotChatService {
    fun query(dataContext: DataContext, options: QueryOptionBuilder.() -> Unit)
}
