// Stand-in for the IntelliJ Platform's project view: a plain host implementation, not the real platform.
package com.intellij.ide.projectView.impl

import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.actionSystem.impl.MenuBuilder
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import java.awt.Component
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel

/**
 * The "Project" tool window: the project folder's files in a tree (folders first, read when a folder is opened and
 * again when files are created or deleted in it). A double click or Enter opens a file in the editor; a right click
 * shows the `ProjectViewPopupMenu` group for the selected files.
 */
class ProjectViewToolWindowFactory : ToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // Shows only the folder at the project's base path, whereas the platform's project view
        // lists the content roots and an External Libraries node.
        val base = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) } ?: return
        val root = node(base)
        val model = DefaultTreeModel(root)
        // Gives only the project, the first selected file and the selected files; the platform's
        // project view also provides PSI elements and navigatables for its selection.
        val tree = object : JTree(model), DataProvider {
            private fun files() = selectionPaths.orEmpty().mapNotNull { (it.lastPathComponent as DefaultMutableTreeNode).userObject as? VirtualFile }
            override fun getData(dataId: String): Any? = when (dataId) {
                CommonDataKeys.PROJECT.name -> project
                CommonDataKeys.VIRTUAL_FILE.name -> files().firstOrNull()
                CommonDataKeys.VIRTUAL_FILE_ARRAY.name -> files().toTypedArray().takeIf { it.isNotEmpty() }
                else -> null
            }
        }
        tree.cellRenderer = object : DefaultTreeCellRenderer() {
            override fun getTreeCellRendererComponent(t: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, focus: Boolean): Component {
                val file = (value as? DefaultMutableTreeNode)?.userObject as? VirtualFile
                return super.getTreeCellRendererComponent(t, file?.name ?: value, selected, expanded, file?.isDirectory != true, row, focus)
            }
        }
        tree.addTreeWillExpandListener(object : TreeWillExpandListener {
            override fun treeWillExpand(event: TreeExpansionEvent) = load(model, event.path.lastPathComponent as DefaultMutableTreeNode)
            override fun treeWillCollapse(event: TreeExpansionEvent) {}
        })
        load(model, root)
        fun open() {
            val file = (tree.selectionPath?.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? VirtualFile ?: return
            if (!file.isDirectory) FileEditorManager.getInstance(project).openFile(file, true)
        }
        tree.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = popup(e)
            override fun mouseReleased(e: MouseEvent) = popup(e)
            override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2 && SwingUtilities.isLeftMouseButton(e)) open() }
            private fun popup(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val path = tree.getPathForLocation(e.x, e.y) ?: return
                if (!tree.isPathSelected(path)) tree.selectionPath = path
                MenuBuilder.showPopup(IdeActions.GROUP_PROJECT_VIEW_POPUP, ActionPlaces.PROJECT_VIEW_POPUP, tree, e.x, e.y)
            }
        })
        tree.registerKeyboardAction({ open() }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), javax.swing.JComponent.WHEN_FOCUSED)
        project.messageBus.connect(toolWindow.disposable).subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun after(events: List<VFileEvent>) {
                SwingUtilities.invokeLater { reloadLoaded(model, root) }
            }
        })
        toolWindow.contentManager.addContent(ContentFactory.getInstance().createContent(JScrollPane(tree), "", false))
    }

    private fun node(file: VirtualFile) = DefaultMutableTreeNode(file).also {
        if (file.isDirectory) it.add(DefaultMutableTreeNode(LOADING))
    }

    /** Reads the folder of [node] from disk, keeping the nodes of the files still there (and what they have loaded). */
    private fun load(model: DefaultTreeModel, node: DefaultMutableTreeNode) {
        val dir = node.userObject as? VirtualFile ?: return
        val old = (0 until node.childCount).map { node.getChildAt(it) as DefaultMutableTreeNode }.associateBy { (it.userObject as? VirtualFile)?.path }
        // Hides only entries named .git, whereas the platform hides every name in the ignored
        // files and folders list of the file type settings.
        val files = dir.children.orEmpty().filter { it.name != ".git" }.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        if (files.map { it.path } == old.keys.toList()) return
        node.removeAllChildren()
        for (f in files) node.add(old[f.path] ?: node(f))
        model.nodeStructureChanged(node)
    }

    private fun reloadLoaded(model: DefaultTreeModel, node: DefaultMutableTreeNode) {
        if (node.childCount == 1 && (node.firstChild as DefaultMutableTreeNode).userObject == LOADING) return
        load(model, node)
        for (i in 0 until node.childCount) reloadLoaded(model, node.getChildAt(i) as DefaultMutableTreeNode)
    }

    companion object {
        const val ID = "Project"
        private const val LOADING = "…"
    }
}
