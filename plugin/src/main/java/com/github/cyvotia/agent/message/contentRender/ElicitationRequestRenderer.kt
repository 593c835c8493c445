/*
 * Draws an MCP server's request for values as a form: the server's message, then one field per property of the
 * requested schema (a check box for a boolean, a combo box for an enum, a text field otherwise), with Submit and
 * Decline. Either button hands the answer to the ElicitationManager and hides the form; an answered request is
 * not drawn again, and a form the session closes is hidden. Submit waits for the required text fields.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.message.MessageContent.ElicitationRequest
import com.github.cyvotia.mcp.agent.lsp.ElicitationManager
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.google.gson.JsonObject
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.Disposable
import com.intellij.ui.ClientProperty
import com.intellij.ui.components.JBCheckBox
import com.intellij.util.ui.JBUI
import kotlinx.coroutines.launch
import java.awt.Component
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.JTextField

class ElicitationRequestRenderer : MessageContentRenderer<ElicitationRequest> {
    override fun getContentType(): Class<ElicitationRequest> = ElicitationRequest::class.java

    override fun render(content: ElicitationRequest, parentDisposable: Disposable): Component? {
        if (content.isSubmitted) return null
        val properties = content.request.requestedSchema?.getAsJsonObject("properties")?.entrySet()?.map { it.key to it.value.asJsonObject } ?: emptyList()
        val fields = properties.associate { (name, schema) ->
            val choices = schema.getAsJsonArray("enum")?.map { it.asString }
            name to when {
                schema.get("type")?.asString == "boolean" -> JBCheckBox(null, schema.get("default")?.asBoolean ?: false)
                choices != null -> JComboBox(choices.toTypedArray())
                else -> JTextField(schema.get("default")?.asString ?: "", 20)
            }
        }
        val panel = JPanel(GridBagLayout())
        val gbc = GridBagConstraints().apply { gridx = 0; gridy = 0; gridwidth = 2; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL; insets = JBUI.insets(8, 8, 0, 8) }
        panel.add(JTextArea(content.request.message).apply { isEditable = false; lineWrap = true; wrapStyleWord = true; isOpaque = false }, gbc)
        gbc.gridwidth = 1
        properties.forEach { (name, schema) ->
            gbc.gridy++
            gbc.gridx = 0; gbc.weightx = 0.0
            panel.add(JLabel(schema.get("title")?.asString ?: name), gbc)
            gbc.gridx = 1; gbc.weightx = 1.0
            panel.add(fields.getValue(name), gbc)
        }

        fun answer(values: JsonObject?) {
            content.submittedData = values?.entrySet()?.associate { it.key to it.value }
            content.isSubmitted = true
            panel.isVisible = false
            CopilotPluginService.getCoroutineScope().launch { ElicitationManager.getInstance().submit(content.request.identifier, values) }
        }
        val buttons = JPanel(FlowLayout(FlowLayout.LEFT, 8, 4)).apply {
            background = Style.Colors.Elicitation.SubmitPanelBackground
            add(JButton("Submit").apply {
                ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
                // A required field left empty keeps the form open, with that field focused.
                val required = content.request.requestedSchema?.getAsJsonArray("required")?.map { it.asString } ?: emptyList()
                addActionListener { required.mapNotNull { fields[it] as? JTextField }.firstOrNull { it.text.isEmpty() }?.requestFocusInWindow() ?: answer(values(properties, fields)) }
            })
            add(JButton("Decline").apply { addActionListener { answer(null) } })
        }
        gbc.gridy++; gbc.gridx = 0; gbc.gridwidth = 2; gbc.insets = JBUI.insets(8)
        panel.add(buttons, gbc)
        panel.isOpaque = false
        // A form closed by the session (the turn stopped or ended) is hidden as well.
        content.addIsSubmittedChangeListener { _, submitted -> if (submitted) panel.isVisible = false }
        panel.border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12), RoundLineBorder(Style.Colors.CodeBlock.Border, 1, true, 4))
        return panel
    }

    /** The form's values as the schema types them; empty text fields are left out. */
    private fun values(properties: List<Pair<String, JsonObject>>, fields: Map<String, JComponent>) = JsonObject().apply {
        properties.forEach { (name, schema) ->
            when (val field = fields.getValue(name)) {
                is JBCheckBox -> addProperty(name, field.isSelected)
                is JComboBox<*> -> addProperty(name, field.selectedItem as String)
                is JTextField -> field.text.takeIf { it.isNotEmpty() }?.let { text ->
                    when (schema.get("type")?.asString) {
                        "integer" -> text.toLongOrNull()?.let { addProperty(name, it) } ?: addProperty(name, text)
                        "number" -> text.toDoubleOrNull()?.let { addProperty(name, it) } ?: addProperty(name, text)
                        else -> addProperty(name, text)
                    }
                }
            }
        }
    }
}
