// Stand-in for the IntelliJ Platform's ToolbarDecorator: a plain host implementation, not the real platform.
package com.intellij.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.DefaultTableModel

/**
 * Puts a small toolbar (add / remove / edit / up / down) above a table. The buttons run the
 * given actions and are enabled by their updaters whenever the selection or the model changes.
 */
class ToolbarDecorator private constructor(private val table: JTable) {
    private var addAction: AnActionButtonRunnable? = null
    private var removeAction: AnActionButtonRunnable? = null
    private var editAction: AnActionButtonRunnable? = null
    private var addUpdater: AnActionButtonUpdater? = null
    private var removeUpdater: AnActionButtonUpdater? = null
    private var editUpdater: AnActionButtonUpdater? = null
    private var upDown = true

    fun setAddAction(action: AnActionButtonRunnable) = apply { addAction = action }
    fun setRemoveAction(action: AnActionButtonRunnable) = apply { removeAction = action }
    fun setEditAction(action: AnActionButtonRunnable) = apply { editAction = action }
    fun setAddActionUpdater(updater: AnActionButtonUpdater) = apply { addUpdater = updater }
    fun setRemoveActionUpdater(updater: AnActionButtonUpdater) = apply { removeUpdater = updater }
    fun setEditActionUpdater(updater: AnActionButtonUpdater) = apply { editUpdater = updater }
    fun disableUpDownActions() = apply { upDown = false }
    fun disableAddAction() = apply { addAction = null }
    fun disableRemoveAction() = apply { removeAction = null }

    private class Entry(val button: JButton, val updater: () -> Boolean)

    fun createPanel(): JPanel {
        val panel = JPanel(BorderLayout())
        val bar = JPanel(FlowLayout(FlowLayout.LEFT, 2, 2))
        val entries = ArrayList<Entry>()
        /**
         * Updaters here get an event with an empty data context and no input event; the platform
         * passes the event from the toolbar action's update.
         */
        fun event(): AnActionEvent = AnActionEvent(null, DataContext.EMPTY_CONTEXT, "ToolbarDecorator", Presentation(), ActionManager.getInstance(), 0)
        fun add(name: String, icon: Icon, run: AnActionButtonRunnable, updater: AnActionButtonUpdater?, default: () -> Boolean) {
            val actionButton = object : AnActionButton(name, icon) {
                override fun actionPerformed(e: AnActionEvent) = run.run(this)
            }
            actionButton.contextComponent = table
            val b = JButton(icon)
            b.toolTipText = name
            b.isFocusable = false
            b.addActionListener { run.run(actionButton); refresh(entries) }
            bar.add(b)
            entries += Entry(b) { default() && (updater?.isEnabled(event()) ?: true) }
        }
        /**
         * Add and remove buttons appear only when set here; the platform also adds default add and
         * remove buttons for a table whose model is an EditableModel.
         */
        addAction?.let { add("Add", AllIcons.General.Add, it, addUpdater) { true } }
        removeAction?.let { add("Remove", AllIcons.General.Remove, it, removeUpdater) { table.selectedRow >= 0 } }
        editAction?.let { add("Edit", AllIcons.Actions.Edit, it, editUpdater) { table.selectedRow >= 0 } }
        if (upDown) {
            add("Up", AllIcons.General.ArrowUp, AnActionButtonRunnable { move(-1) }, null) { table.selectedRow > 0 }
            add("Down", AllIcons.General.ArrowDown, AnActionButtonRunnable { move(1) }, null) {
                table.selectedRow >= 0 && table.selectedRow < table.rowCount - 1
            }
        }
        table.selectionModel.addListSelectionListener { refresh(entries) }
        table.model.addTableModelListener { refresh(entries) }
        refresh(entries)
        panel.add(bar, BorderLayout.NORTH)
        panel.add(JScrollPane(table), BorderLayout.CENTER)
        return panel
    }

    private fun refresh(entries: List<Entry>) {
        for (e in entries) e.button.isEnabled = try { e.updater() } catch (_: Exception) { false }
    }

    private fun move(delta: Int) {
        val row = table.selectedRow
        val model = table.model
        val target = row + delta
        if (row < 0 || target !in 0 until table.rowCount) return
        when (model) {
            is com.intellij.util.ui.EditableModel -> model.exchangeRows(row, target)
            is DefaultTableModel -> model.moveRow(row, row, target)
            else -> return
        }
        table.setRowSelectionInterval(target, target)
    }

    companion object {
        @JvmStatic fun createDecorator(table: JTable): ToolbarDecorator = ToolbarDecorator(table)
    }
}
