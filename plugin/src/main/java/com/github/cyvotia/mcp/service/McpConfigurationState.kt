package com.github.cyvotia.mcp.service

import com.intellij.util.xmlb.annotations.XCollection

/**
 * Saved state of the MCP configuration service: the credential placeholders (`${input:...}`) seen in
 * mcp.json at the last check.
 */
class McpConfigurationState {
    @XCollection(propertyElementName = "lastKnownTokens", elementTypes = [String::class], style = XCollection.Style.v2)
    var lastKnownTokens: List<String> = emptyList()
}
