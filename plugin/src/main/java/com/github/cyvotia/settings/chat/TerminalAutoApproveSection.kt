package com.github.cyvotia.settings.chat

import com.github.cyvotia.settings.CopilotApplicationState
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import javax.swing.JComponent
import javax.swing.table.DefaultTableModel

/**
 * The terminal auto-approve list of the chat settings page: one row per command name or `/regex/flags`
 * and whether matching commands run without asking. Edits stay in the table until [apply].
 */
class TerminalAutoApproveSection {
    private val model = object : DefaultTableModel(arrayOf<Any>("Command or /pattern/", "Auto-approve"), 0) {
        override fun getColumnClass(columnIndex: Int): Class<*> =
            if (columnIndex == 1) java.lang.Boolean::class.java else String::class.java
    }
    private val table = JBTable(model)
    private val component: JComponent = ToolbarDecorator.createDecorator(table)
        .setAddAction {
            model.addRow(arrayOf<Any>("", false))
            table.editCellAt(model.rowCount - 1, 0)
        }
        .setRemoveAction { table.selectedRows.sortedDescending().forEach(model::removeRow) }
        .disableUpDownActions()
        .createPanel()

    fun getComponent(): JComponent = component

    fun reset(settings: CopilotApplicationState) {
        table.cellEditor?.cancelCellEditing()
        model.rowCount = 0
        settings.getTerminalAutoApproveRules().forEach { (command, autoApprove) -> model.addRow(arrayOf<Any>(command, autoApprove)) }
    }

    fun isModified(settings: CopilotApplicationState): Boolean = rules() != settings.getTerminalAutoApproveRules()

    fun apply(settings: CopilotApplicationState) {
        settings.setTerminalAutoApproveRules(rules())
    }

    /** The rows in table order; blank commands are left out, a later row wins over an earlier one of the same command. */
    private fun rules(): Map<String, Boolean> {
        table.cellEditor?.stopCellEditing()
        val rules = LinkedHashMap<String, Boolean>()
        for (row in 0 until model.rowCount) {
            val command = (model.getValueAt(row, 0) as? String)?.trim().orEmpty()
            if (command.isNotEmpty()) rules[command] = model.getValueAt(row, 1) == true
        }
        return rules
    }
}
