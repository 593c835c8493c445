/*
 * Lets the user choose which models an MCP server may use when it asks for sampling: one checkbox per
 * agent-mode model the model service knows (a completions-only model can't answer one), the ones kept
 * for the server checked. The companion opens it and keeps the choice when the user presses OK.
 */
package com.github.cyvotia.mcp.dialog

import com.github.cyvotia.mcp.service.McpSamplingConfigurationService
import com.github.cyvotia.model.CompositeModelService
import com.github.cyvotia.model.ModelScope
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.util.application
import com.intellij.util.ui.JBUI
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

class McpSamplingModelSelectorDialog(project: Project?, private val serverName: String) : DialogWrapper(project) {
    private val modelNames = application.service<CompositeModelService>().getModels()[ModelScope.AgentPanel].value.map { it.modelName }.distinct()
    private val chosen = McpSamplingConfigurationService.getInstance().getSamplingConfig(serverName)?.getDesiredModelNames.orEmpty()
    private val checkBoxes = modelNames.map { JBCheckBox(it, it in chosen) }

    init {
        title = "Configure Model Access"
        init()
    }

    override fun createCenterPanel(): JComponent = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = JBUI.Borders.empty(8)
        add(JBLabel("Models the MCP server '$serverName' may use for sampling:"))
        if (checkBoxes.isEmpty()) add(JBLabel("No models are available."))
        checkBoxes.forEach { add(it) }
    }

    /** The names of the checked models. */
    fun selectedModelNames(): List<String> = checkBoxes.filter { it.isSelected }.map { it.text }

    companion object {
        /** Opens the dialog for [serverName] and keeps the chosen models when the user presses OK. */
        fun openSamplingModelSelector(serverName: String, project: Project?) {
            val dialog = McpSamplingModelSelectorDialog(project, serverName)
            if (dialog.showAndGet()) {
                val service = McpSamplingConfigurationService.getInstance()
                val current = service.getSamplingConfig(serverName) ?: McpSamplingConfigurationService.SamplingConfig()
                service.setSamplingConfig(serverName, current.copy(getDesiredModelNames = dialog.selectedModelNames()))
            }
        }
    }
}
