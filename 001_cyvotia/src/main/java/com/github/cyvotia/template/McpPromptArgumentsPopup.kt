package com.github.cyvotia.template

import com.github.cyvotia.mcp.McpPromptArgument
import com.github.cyvotia.ui.popup.showAbove
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Asks for the values of an MCP prompt's arguments above [relativeTo]: one editable combo box per
 * argument, filled with its suggestions. Submit passes the non-blank values by argument name.
 */
class McpPromptArgumentsPopup(
    private val relativeTo: JComponent,
    private val arguments: Map<McpPromptArgument, List<String>>,
    private val onArgumentsSubmitted: (Map<String, String>) -> Unit,
) {
    private var popup: JBPopup? = null

    fun show() {
        val panel = JPanel(GridBagLayout())
        val fields = arguments.map { (argument, suggestions) ->
            val row = GridBagConstraints().apply { gridy = panel.componentCount / 2; anchor = GridBagConstraints.WEST }
            panel.add(JLabel(argument.name + if (argument.required) " *" else ""), row)
            val field = JComboBox(suggestions.toTypedArray()).apply {
                isEditable = true
                toolTipText = argument.description
            }
            panel.add(field, row.apply { gridx = 1; fill = GridBagConstraints.HORIZONTAL; weightx = 1.0 })
            argument.name to field
        }
        val submit = JButton("Submit")
        submit.addActionListener {
            val values = fields.associate { (name, field) -> name to (field.editor.item?.toString() ?: "") }
            popup?.cancel()
            onArgumentsSubmitted(values.filterValues { it.isNotBlank() })
        }
        panel.add(submit, GridBagConstraints().apply { gridy = fields.size; gridx = 1; anchor = GridBagConstraints.EAST })
        popup = JBPopupFactory.getInstance().createComponentPopupBuilder(panel, fields.firstOrNull()?.second)
            .setRequestFocus(true)
            .createPopup()
        popup?.showAbove(relativeTo)
    }
}
