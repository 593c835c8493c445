package com.github.cyvotia.settings.keymap

import com.github.cyvotia.CopilotBundleEx
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.options.Configurable
import com.intellij.ui.table.JBTable
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.table.DefaultTableModel

/**
 * The Keymap page under the assistant's settings: the plugin's actions with their shortcuts in the
 * active keymap. Shortcuts are changed on the IDE's Keymap page; this page only shows them.
 */
class KeymapConfigurable : Configurable {
    override fun getDisplayName(): String = CopilotBundleEx.KeymapConfigurable.displayName

    override fun createComponent(): JComponent {
        val actionManager = ActionManager.getInstance()
        val keymap = KeymapManager.getInstance().activeKeymap
        val rows = actionManager.getActionIdList(ACTION_ID_PREFIX)
            .filterNot { actionManager.isGroup(it) }
            .mapNotNull { id -> actionManager.getAction(id)?.templateText?.let { text -> arrayOf<Any>(text, KeymapUtil.getShortcutsText(keymap.getShortcuts(id))) } }
            .sortedBy { it[0] as String }
        val model = object : DefaultTableModel(rows.toTypedArray(), arrayOf<Any>("Action", "Shortcut")) {
            override fun isCellEditable(row: Int, column: Int): Boolean = false
        }
        return JScrollPane(JBTable(model))
    }

    override fun isModified(): Boolean = false

    override fun apply() {}

    companion object {
        const val ACTION_ID_PREFIX = "copilot."
    }
}
