/*
 * Table editor for the edit auto-approve rules. reset loads the saved rules and the default
 * patterns, the toolbar adds and removes rows, and isModified and apply compare or write the rows
 * as FileSafetyRule values. Rows matching a default pattern are locked against editing and removal
 * through isDefaultRule, which depends on reset having loaded defaultPatterns first.
 */
package com.github.cyvotia.settings.chat

import com.github.cyvotia.lang.agent.commands.FileSafetyRule
import com.github.cyvotia.settings.CopilotApplicationState
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import javax.swing.JComponent
import javax.swing.table.DefaultTableModel

/**
 * The edit auto-approve list of the chat settings page: glob patterns, whether edits to matching files
 * are approved without asking, and a description. Rows whose pattern is one of the agent's default rules
 * ([FileSafetyRulesService]) are read-only. Edits stay in the table until [apply].
 */
class EditAutoApproveSection {
    /**
     * This stays empty until reset runs, so before then no row counts as a default rule and every
     * row can be edited.
     */
    private var defaultPatterns: Set<String> = emptySet()

    private val model = object : DefaultTableModel(arrayOf<Any>("File pattern", "Auto-approve", "Description"), 0) {
        override fun getColumnClass(columnIndex: Int): Class<*> =
            if (columnIndex == 1) java.lang.Boolean::class.java else String::class.java

        override fun isCellEditable(row: Int, column: Int): Boolean = !isDefaultRule(row)
    }
    private val table = JBTable(model)
    private val component: JComponent = ToolbarDecorator.createDecorator(table)
        .setAddAction {
            model.addRow(arrayOf<Any>("", false, ""))
            // Starts editing the pattern cell of the new row. A row whose pattern stays blank is
            // dropped by rules().
            table.editCellAt(model.rowCount - 1, 0)
        }
        .setRemoveAction { table.selectedRows.filterNot(::isDefaultRule).sortedDescending().forEach(model::removeRow) }
        .setRemoveActionUpdater { table.selectedRows.any { !isDefaultRule(it) } }
        .disableUpDownActions()
        .createPanel()

    fun getComponent(): JComponent = component

    fun reset(settings: CopilotApplicationState) {
        defaultPatterns = FileSafetyRulesService.getInstance().getDefaultPatterns()
        // Discards any edit in progress so that a half-typed value is not written into the rebuilt
        // rows.
        table.cellEditor?.cancelCellEditing()
        model.rowCount = 0
        settings.getEditAutoApproveRules().forEach { model.addRow(arrayOf<Any>(it.pattern, it.isAutoApprove, it.description.orEmpty())) }
    }

    /**
     * The stored rules are turned into FileSafetyRule with a null description read as empty, the
     * same as rules() produces, so null and empty descriptions do not count as a change.
     */
    fun isModified(settings: CopilotApplicationState): Boolean =
        rules() != settings.getEditAutoApproveRules().map { FileSafetyRule(it.pattern, it.isAutoApprove, it.description.orEmpty()) }

    fun apply(settings: CopilotApplicationState) {
        settings.setEditAutoApproveRules(rules())
    }

    /**
     * Row indexes outside the model give false instead of an exception. The pattern is matched
     * exactly against the defaults, without trimming.
     */
    private fun isDefaultRule(row: Int): Boolean = row in 0 until model.rowCount && model.getValueAt(row, 0) in defaultPatterns

    /** The rows in table order, blank patterns left out. */
    private fun rules(): List<FileSafetyRule> {
        // Commits an edit in progress so that the value being typed counts for both isModified and
        // apply.
        table.cellEditor?.stopCellEditing()
        return (0 until model.rowCount).mapNotNull { row ->
            val pattern = (model.getValueAt(row, 0) as? String)?.trim().orEmpty()
            if (pattern.isEmpty()) null
            else FileSafetyRule(pattern, model.getValueAt(row, 1) == true, (model.getValueAt(row, 2) as? String).orEmpty())
        }
    }
}
