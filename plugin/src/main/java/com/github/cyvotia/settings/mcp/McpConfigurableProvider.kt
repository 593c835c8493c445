package com.github.cyvotia.settings.mcp

import com.github.cyvotia.settings.CopilotSettingsHelper
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider

/**
 * Provider for the MCP settings panel, available only while a project is open.
 */
class McpConfigurableProvider : ConfigurableProvider() {
    /**
     * When this returns false the platform skips the panel and never calls createConfigurable.
     */
    override fun canCreateConfigurable(): Boolean = CopilotSettingsHelper.isProjectOpen
    override fun createConfigurable(): Configurable = McpConfigurable()
}
