package com.github.cyvotia.settings.mcp

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.components.BorderLayoutPanel
import java.io.IOException
import javax.swing.JButton
import javax.swing.JComponent

/** The MCP settings page: the MCP server configuration file (mcp.json) as text, the MCP registry URL, and the tool auto-approve dialog; Apply saves them and sends mcp.json to the agent. */
class McpConfigurable : Configurable {
    private var textArea: JBTextArea? = null
    private var registryUrlField: JBTextField? = null

    override fun getDisplayName(): String = CopilotBundleEx.McpConfigurable.displayName

    override fun createComponent(): JComponent {
        val service = McpConfigurationService.getInstance()
        // 40 columns keep the page within the settings dialog, so the row below (and its button) stays
        // in view; longer lines scroll in the area.
        val area = JBTextArea(24, 40)
        textArea = area
        registryUrlField = JBTextField()
        reset()
        return BorderLayoutPanel()
            .addToTop(JBLabel(service.getConfigFile().absolutePath))
            .addToCenter(JBScrollPane(area))
            .addToBottom(BorderLayoutPanel().addToLeft(JBLabel("MCP Registry URL: ")).addToCenter(registryUrlField!!)
                .addToRight(JButton("Tool Auto-approve...").apply { addActionListener { McpToolAutoApproveDialog(null).show() } }))
    }

    override fun isModified(): Boolean {
        val area = textArea ?: return false
        return area.text != McpConfigurationService.getInstance().getConfigurationContent().content ||
            registryUrlField?.text != CopilotApplicationSettings.settings().mcpRegistryUrl
    }

    override fun apply() {
        val area = textArea ?: return
        registryUrlField?.let { CopilotApplicationSettings.settings().mcpRegistryUrl = it.text.trim() }
        try {
            McpConfigurationService.getInstance().saveConfiguration(area.text)
        } catch (e: IOException) {
            throw ConfigurationException(e.message)
        }
        reset()
    }

    override fun reset() {
        val service = McpConfigurationService.getInstance()
        service.getConfigFile()
        textArea?.text = service.getConfigurationContent().content
        registryUrlField?.text = CopilotApplicationSettings.settings().mcpRegistryUrl
    }

    override fun disposeUIResources() {
        textArea = null
        registryUrlField = null
    }
}
