/*
 * Keeps tools in a concurrent map keyed by each definition's name. It hands an invocation to the
 * tool whose name matches the request.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelToolResult
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import java.util.concurrent.ConcurrentHashMap

/** The tools registered in this IDE, by name. */
class ToolRegistryImpl : ToolRegistry {
    val log = GitHubLogger(ToolRegistryImpl::class.java)

    private val tools = ConcurrentHashMap<String, LanguageModelToolRegistration>()

    @Volatile
    private var initialized = false

    val registeredTools: List<LanguageModelTool>
        get() = tools.values.map { it.toolDefinition }

    fun registerTool(tool: LanguageModelToolRegistration) {
        // A second tool with the same name replaces the first.
        tools[tool.toolDefinition.name] = tool
    }

    fun isInitialized(): Boolean = initialized

    fun setInitialized() {
        initialized = true
    }

    override suspend fun handleToolInvocation(request: ToolInvocationRequest): LanguageModelToolResult? {
        // An unknown name gives null rather than an error result.
        val tool = tools[request.name] ?: return null
        return tool.handleInvocation(request)
    }
}
