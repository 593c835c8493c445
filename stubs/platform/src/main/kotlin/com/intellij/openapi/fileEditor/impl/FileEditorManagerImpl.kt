package com.intellij.openapi.fileEditor.impl
// Stand-in for the IntelliJ Platform's FileEditorManagerImpl: a plain host implementation (a tabbed pane of text editors), not the real platform.
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.text.TextEditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import java.awt.BorderLayout
import javax.swing.*

class FileEditorManagerImpl(override val project: Project) : FileEditorManagerEx() {
    private val opened = LinkedHashMap<VirtualFile, FileEditor>()
    private val tabs = JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT)
    private val panel = JPanel(BorderLayout()).apply { add(tabs, BorderLayout.CENTER) }
    private var selected: VirtualFile? = null
    private var switching = false

    init {
        tabs.addChangeListener {
            if (switching) return@addChangeListener
            val idx = tabs.selectedIndex
            val file = if (idx >= 0) opened.keys.elementAtOrNull(idx) else null
            select(file)
        }
        // A right click on a tab selects it and shows the tab menu for its file.
        com.intellij.ide.DataManager.registerDataProvider(tabs, com.intellij.openapi.actionSystem.DataProvider { id ->
            when (id) {
                com.intellij.openapi.actionSystem.CommonDataKeys.VIRTUAL_FILE.name -> selected
                com.intellij.openapi.actionSystem.CommonDataKeys.VIRTUAL_FILE_ARRAY.name -> selected?.let { arrayOf(it) }
                com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT.name -> project
                else -> null
            }
        })
        tabs.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mousePressed(e: java.awt.event.MouseEvent) = popup(e)
            override fun mouseReleased(e: java.awt.event.MouseEvent) = popup(e)
            private fun popup(e: java.awt.event.MouseEvent) {
                val index = tabs.indexAtLocation(e.x, e.y)
                if (!e.isPopupTrigger || index < 0) return
                tabs.selectedIndex = index
                com.intellij.openapi.actionSystem.impl.MenuBuilder.showPopup(com.intellij.openapi.actionSystem.IdeActions.GROUP_EDITOR_TAB_POPUP,
                    com.intellij.openapi.actionSystem.ActionPlaces.EDITOR_TAB_POPUP, tabs, e.x, e.y)
            }
        })
        // an editor tab dragged out of the tab strip and released goes to the dock container under the mouse
        val tabDrag = object : java.awt.event.MouseAdapter() {
            var pressed: VirtualFile? = null
            override fun mousePressed(e: java.awt.event.MouseEvent) { pressed = opened.keys.elementAtOrNull(tabs.indexAtLocation(e.x, e.y)) }
            override fun mouseReleased(e: java.awt.event.MouseEvent) {
                val file = pressed.also { pressed = null } ?: return
                if (tabs.indexAtLocation(e.x, e.y) >= 0) return
                com.intellij.ui.docking.DockManager.getInstance(project).drop(object : com.intellij.ui.docking.DockableContent<VirtualFile> {
                    override val key: VirtualFile = file
                }, com.intellij.ui.awt.RelativePoint(e))
            }
        }
        tabs.addMouseListener(tabDrag)
        Disposer.register(project, object : com.intellij.openapi.Disposable {
            override fun dispose() { onEdt { opened.keys.toList().forEach { closeFile(it) } } }
        })
    }

    private fun <T> onEdt(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        var r: Result<T>? = null
        SwingUtilities.invokeAndWait { r = runCatching(block) }
        return r!!.getOrThrow()
    }

    private fun publisher(): FileEditorManagerListener? =
        if (project.isDisposed) null else project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

    private fun select(file: VirtualFile?) {
        if (file == selected) return
        val oldFile = selected
        val oldEditor = oldFile?.let { opened[it] }
        selected = file
        val newEditor = file?.let { opened[it] }
        oldEditor?.deselectNotify(); newEditor?.selectNotify()
        publisher()?.selectionChanged(FileEditorManagerEvent(this, oldFile, oldEditor, file, newEditor))
    }

    override fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> = openFile(file, focusEditor, true)

    // searchForOpen is ignored because there is one tab pane. The platform uses it to look for the
    // file already open in another editor window.
    override fun openFile(file: VirtualFile, focusEditor: Boolean, searchForOpen: Boolean): Array<FileEditor> = onEdt {
        // An opened file is refreshed first, so a change made outside the program reaches its document.
        if (file.isInLocalFileSystem) com.intellij.openapi.vfs.LocalFileSystem.getInstance().refreshFiles(listOf(file))
        var editor = opened[file]
        if (editor == null) {
            if (file.isDirectory) return@onEdt emptyArray<FileEditor>()
            project.messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER).beforeFileOpened(this, file)
            // Exactly one editor is made per file, chosen by the file's class. The platform asks
            // each registered file editor provider and may open several editors for one file.
            editor = if (file is com.intellij.diff.editor.ChainDiffVirtualFile) com.intellij.diff.editor.DiffFileEditor(project, file) else TextEditorImpl(project, file)
            opened[file] = editor
            switching = true
            try { tabs.addTab(file.presentableName, null, editor.component, file.presentableUrl) } finally { switching = false }
            publisher()?.fileOpenedSync(this, file, listOf(editor))
            publisher()?.fileOpened(this, file)
        }
        switching = true
        try { tabs.selectedIndex = opened.keys.indexOf(file) } finally { switching = false }
        select(file)
        if (focusEditor) editor.preferredFocusedComponent?.requestFocusInWindow()
        arrayOf<FileEditor>(editor)
    }

    override fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? =
        (openEditor(descriptor, focusEditor).firstOrNull() as? TextEditor)?.editor

    override fun openEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor> {
        val editors = openFile(descriptor.file, focusEditor)
        onEdt { editors.filterIsInstance<TextEditor>().forEach { descriptor.navigateIn(it.editor) } }
        return editors.toList()
    }

    override fun closeFile(file: VirtualFile) = onEdt {
        val editor = opened[file] ?: return@onEdt
        project.messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER).beforeFileClosed(this, file)
        val idx = opened.keys.indexOf(file)
        opened.remove(file)
        switching = true
        try { tabs.removeTabAt(idx) } finally { switching = false }
        Disposer.dispose(editor)
        if (selected == file) {
            val i = tabs.selectedIndex
            selected = null
            val next = if (i >= 0) opened.keys.elementAtOrNull(i) else null
            publisher()?.selectionChanged(FileEditorManagerEvent(this, file, editor, next, next?.let { opened[it] }))
            selected = next
        }
        publisher()?.fileClosed(this, file)
    }

    override val selectedTextEditor: Editor? get() = selected?.let { opened[it] as? TextEditor }?.editor
    override val selectedEditor: FileEditor? get() = selected?.let { opened[it] }
    override fun getSelectedEditor(file: VirtualFile): FileEditor? = opened[file]
    override val selectedFiles: Array<VirtualFile> get() = listOfNotNull(selected).toTypedArray()
    override val selectedEditors: Array<FileEditor> get() = listOfNotNull(selectedEditor).toTypedArray()
    override val openFiles: Array<VirtualFile> get() = opened.keys.toTypedArray()
    override val allEditors: Array<FileEditor> get() = opened.values.toTypedArray()
    override fun getEditors(file: VirtualFile): Array<FileEditor> = listOfNotNull(opened[file]).toTypedArray()
    // With a single tab pane this equals getEditors, while the platform gathers a file's editors
    // from every editor window.
    override fun getAllEditors(file: VirtualFile): Array<FileEditor> = getEditors(file)
    override fun isFileOpen(file: VirtualFile): Boolean = file in opened
    override fun hasOpenFiles(): Boolean = opened.isNotEmpty()
    override val component: JComponent get() = panel
}
