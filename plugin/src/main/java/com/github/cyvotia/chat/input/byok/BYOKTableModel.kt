/*
 * Table rows are shifted by one against the model list because of the Select All row: row r shows
 * models[r - 1]. Each toggle builds a new list with copied models. Every changed model is queued
 * in the dialog and also passed to updateBYOKModels.
 */
package com.github.cyvotia.chat.input.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModel
import com.intellij.icons.AllIcons
import javax.swing.table.AbstractTableModel

/**
 * Model rows of [BYOKManageModelsDialog] for the selected provider: row 0 is "Select All", then one row per
 * model with its registered checkbox and, for custom models, a delete icon. Toggling a checkbox queues the
 * save in the dialog.
 */
class BYOKTableModel(private val dialog: BYOKManageModelsDialog) : AbstractTableModel() {
    private var models: List<BYOKModel> = emptyList()

    fun setModels(models: List<BYOKModel>) {
        this.models = models
        fireTableDataChanged()
    }

    /**
     * Row 0 is the Select All row and has no model, so callers must pass row 1 or higher.
     */
    fun getModelAt(row: Int): BYOKModel = models[row - 1]

    /**
     * An empty list shows no rows at all, not even Select All.
     */
    override fun getRowCount(): Int = if (models.isEmpty()) 0 else models.size + 1

    override fun getColumnCount(): Int = 2

    override fun getColumnClass(columnIndex: Int): Class<*> = if (columnIndex == 0) java.lang.Boolean::class.java else Any::class.java

    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = columnIndex == 0

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? = when {
        // Select All is checked only when every model is registered.
        columnIndex == 0 && rowIndex == 0 -> models.isNotEmpty() && models.all { it.isRegistered }
        columnIndex == 0 -> getModelAt(rowIndex).isRegistered
        rowIndex > 0 && getModelAt(rowIndex).isCustomModel -> AllIcons.General.Delete
        else -> null
    }

    override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
        if (columnIndex != 0) return
        val registered = aValue as? Boolean ?: return
        // Row 0 targets every model. Row 3, for example, targets models[2].
        val indices = if (rowIndex == 0) models.indices else listOf(rowIndex - 1)
        models = models.mapIndexed { i, model ->
            if (i in indices && model.isRegistered != registered) {
                model.copy(isRegistered = registered).also {
                    dialog.addPendingCommand(it.providerName, it)
                    dialog.updateBYOKModels(it.providerName, it.modelId, registered)
                }
            } else model
        }
        // The whole table is refreshed, not just the edited row, so the Select All checkbox is
        // recomputed too.
        fireTableDataChanged()
    }
}
