package com.github.cyvotia.context.group

import com.intellij.openapi.util.Key

/**
 * Keys under which a file read from an MCP resource keeps the server and URI it came from.
 */
object McpResourceKeys {
    val MCP_RESOURCE_SERVER_KEY = Key.create<String>("copilot.mcpResource.server")
    val MCP_RESOURCE_URI_KEY = Key.create<String>("copilot.mcpResource.uri")
}
