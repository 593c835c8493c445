package com.github.cyvotia.template

import com.github.cyvotia.mcp.McpPromptArgument
import com.github.cyvotia.ui.popup.showAbove
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.text.JTextComponent

/**
 * Asks for the values of an MCP prompt's arguments above [relativeTo]: one editable combo box per
 * argument, filled with its suggestions (which may arrive later, [updateSuggestions]). Submit passes
 * the non-blank values by argument name; Backspace in an empty field closes the popup and calls [onBackspace].
 */
class McpPromptArgumentsPopup(
    private val relativeTo: JComponent,
    private val arguments: Map<McpPromptArgument, List<String>>,
    private val onSubmit: (Map<String, String>) -> Unit,
    private val onBackspace: () -> Unit = {},
) {
    private var popup: JBPopup? = null
    private val fields = LinkedHashMap<String, JComboBox<String>>()

    fun show() {
        val panel = JPanel(GridBagLayout())
        arguments.forEach { (argument, suggestions) ->
            val row = GridBagConstraints().apply { gridy = panel.componentCount / 2; anchor = GridBagConstraints.WEST }
            panel.add(JLabel(argument.name + if (argument.required) " *" else ""), row)
            val field = JComboBox(suggestions.toTypedArray()).apply {
                isEditable = true
                toolTipText = argument.description
            }
            (field.editor.editorComponent as? JTextComponent)?.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent) {
                    if (e.keyCode == KeyEvent.VK_BACK_SPACE && (e.component as JTextComponent).text.isEmpty()) {
                        popup?.cancel()
                        onBackspace()
                    }
                }
            })
            panel.add(field, row.apply { gridx = 1; fill = GridBagConstraints.HORIZONTAL; weightx = 1.0 })
            fields[argument.name] = field
        }
        val submit = JButton("Submit")
        submit.addActionListener {
            val values = fields.mapValues { (_, field) -> field.editor.item?.toString() ?: "" }
            popup?.cancel()
            onSubmit(values.filterValues { it.isNotBlank() })
        }
        panel.add(submit, GridBagConstraints().apply { gridy = fields.size; gridx = 1; anchor = GridBagConstraints.EAST })
        popup = JBPopupFactory.getInstance().createComponentPopupBuilder(panel, fields.values.firstOrNull())
            .setRequestFocus(true)
            .createPopup()
        popup?.showAbove(relativeTo)
    }

    /** Whether the popup is still shown (not submitted or closed). */
    fun isActive(): Boolean = popup?.let { it.isVisible && !it.isDisposed } == true

    /** Offers [suggestions] for the argument [name], keeping what the user typed. */
    fun updateSuggestions(name: String, suggestions: List<String>) {
        val field = fields[name] ?: return
        // The new model selects what was typed rather than its first suggestion, so choosing that suggestion is a change.
        field.model = DefaultComboBoxModel(suggestions.toTypedArray()).apply { selectedItem = field.editor.item }
    }
}
