/*
 * Lazily creates one shared ToolRegistry. On initialize, it fills the registry with the agent
 * tools and then sends the registered list to the server. The initialized flag is set before the
 * server call, so a failed server registration is logged and never retried by later calls.
 */
package com.github.cyvotia.chat.conversation.agent.tool

/**
 * Centralized provider for ToolRegistry instances used across the application.
 */
object ToolRegistryProvider {

    @Volatile
    private var instance: ToolRegistry? = null

    fun getInstance(): ToolRegistry {
        // The second null check inside the lock stops two racing threads from each creating a
        // registry.
        return instance ?: synchronized(this) {
            instance ?: ToolRegistryImpl().also { instance = it }
        }
    }

    /**
     * Initialize the registry with default tools if not already done.
     */
    fun initialize() {
        // If the shared instance is not a ToolRegistryImpl, initialization does nothing.
        val toolRegistry = getInstance() as? ToolRegistryImpl ?: return
        if (!toolRegistry.isInitialized()) {
            // Register all agent tools
            toolRegistry.registerTool(RunInTerminalTool)
            toolRegistry.registerTool(GetTerminalOutputTool)
            toolRegistry.registerTool(EditFileTool)
            toolRegistry.registerTool(CreateFileTool)
            toolRegistry.registerTool(GetErrorsTool)
            toolRegistry.registerTool(ShowContentTool)
            toolRegistry.registerTool(OpenFileTool)

            toolRegistry.setInitialized()

            // Register tools with server
            try {
                val toolService = ConversationToolService()
                toolService.registerTools(toolRegistry.registeredTools)
            } catch (e: Exception) {
                (getInstance() as? ToolRegistryImpl)?.log?.error("Failed to register tools with server", e)
            }
        }
    }
}
