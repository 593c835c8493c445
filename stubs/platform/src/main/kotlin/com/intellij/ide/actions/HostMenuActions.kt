// Stand-in helper of the plain IntelliJ Platform host (not the real platform): the host's own entries of the main menu.
package com.intellij.ide.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.changes.ui.CommitChangesDialog
import java.io.File
import javax.swing.KeyStroke

/** File > Settings… (Ctrl+Alt+S), File > Save All (Ctrl+S) and VCS > Commit… (Ctrl+K). */
object HostMenuActions {
    /** Opens the settings dialog at its first page. */
    class ShowSettingsAction : AnAction("Settings…") {
        override fun actionPerformed(e: AnActionEvent) = SettingsDialog.show(e.project) { false }
    }

    /** Writes every changed document to its file. */
    class SaveAllAction : AnAction("Save All") {
        override fun actionPerformed(e: AnActionEvent) = FileDocumentManager.getInstance().saveAllDocuments()
    }

    /** The commit dialog over the changes in the project's git root; enabled when the project has one. */
    class CommitAction : AnAction("Commit…") {
        private fun root(e: AnActionEvent) = e.project?.let { ProjectLevelVcsManager.getInstance(it).allVcsRoots.firstOrNull() }?.path?.path
        override fun update(e: AnActionEvent) { e.presentation.isEnabled = root(e) != null }
        override fun actionPerformed(e: AnActionEvent) {
            val project = e.project ?: return
            val root = root(e) ?: return
            FileDocumentManager.getInstance().saveAllDocuments()
            CommitChangesDialog(project, File(root)).show()
        }
    }

    /** Registers the actions in the File and VCS menus with their keys; called by the action manager on start. */
    @JvmStatic
    fun registerAll(am: ActionManager) {
        for ((id, action, group, key) in listOf(
            Entry("ShowSettings", ShowSettingsAction(), "FileMenu", "ctrl alt S"),
            Entry("SaveAll", SaveAllAction(), "FileMenu", "ctrl S"),
            Entry("CheckinProject", CommitAction(), "VcsGroups", "ctrl K"),
        )) {
            am.registerAction(id, action)
            (am.getAction(group) as DefaultActionGroup).add(action)
            KeymapManager.getInstance().activeKeymap.addShortcut(id, KeyboardShortcut(KeyStroke.getKeyStroke(key), null))
        }
    }

    private data class Entry(val id: String, val action: AnAction, val group: String, val key: String)
}
