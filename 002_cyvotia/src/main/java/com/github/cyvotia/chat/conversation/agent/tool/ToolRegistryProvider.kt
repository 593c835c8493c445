/*
 * Registry provider that adds ShowContentTool and OpenFileTool as additional tools.
 */
package com.github.cyvotia.chat.conversation.agent.tool

object ToolRegistryProvider : ToolRegistryProviderBase() {
    init {
        additionalTools.add(ShowContentTool)
        additionalTools.add(OpenFileTool)
    }
}
