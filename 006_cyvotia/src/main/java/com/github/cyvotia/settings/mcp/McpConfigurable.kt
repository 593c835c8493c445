package com.github.cyvotia.settings.mcp

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.components.BorderLayoutPanel
import java.io.IOException
import javax.swing.JComponent

/** The MCP settings page: the MCP server configuration file (mcp.json) as text; Apply saves it and sends it to the agent. */
class McpConfigurable : Configurable {
    private var textArea: JBTextArea? = null

    override fun getDisplayName(): String = CopilotBundleEx.McpConfigurable.displayName

    override fun createComponent(): JComponent {
        val service = McpConfigurationService.getInstance()
        val area = JBTextArea(24, 80)
        textArea = area
        reset()
        return BorderLayoutPanel()
            .addToTop(JBLabel(service.getConfigFile().absolutePath))
            .addToCenter(JBScrollPane(area))
    }

    override fun isModified(): Boolean {
        val area = textArea ?: return false
        return area.text != McpConfigurationService.getInstance().getConfigurationContent().content
    }

    override fun apply() {
        val area = textArea ?: return
        try {
            McpConfigurationService.getInstance().saveConfiguration(area.text)
        } catch (e: IOException) {
            throw ConfigurationException(e.message)
        }
        LSPManager.getInstance().notifyConfigurationChanged(EditorSettings.basedOn(CopilotApplicationSettings.settings()))
        reset()
    }

    override fun reset() {
        val service = McpConfigurationService.getInstance()
        service.getConfigFile()
        textArea?.text = service.getConfigurationContent().content
    }

    override fun disposeUIResources() {
        textArea = null
    }
}
