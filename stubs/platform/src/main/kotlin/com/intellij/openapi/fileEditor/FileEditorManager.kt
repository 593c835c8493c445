package com.intellij.openapi.fileEditor
// Stand-in for the IntelliJ Platform's FileEditorManager: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

abstract class FileEditorManager {
    abstract val project: Project
    abstract fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor>
    abstract fun openFile(file: VirtualFile, focusEditor: Boolean, searchForOpen: Boolean): Array<FileEditor>
    fun openFile(file: VirtualFile): List<FileEditor> = openFile(file, false).toList()
    abstract fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor?
    abstract fun openEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): List<FileEditor>
    abstract fun closeFile(file: VirtualFile)
    abstract val selectedTextEditor: Editor?
    abstract val selectedEditor: FileEditor?
    abstract fun getSelectedEditor(file: VirtualFile): FileEditor?
    abstract val selectedFiles: Array<VirtualFile>
    abstract val selectedEditors: Array<FileEditor>
    abstract val openFiles: Array<VirtualFile>
    abstract val allEditors: Array<FileEditor>
    abstract fun getEditors(file: VirtualFile): Array<FileEditor>
    abstract fun getAllEditors(file: VirtualFile): Array<FileEditor>
    abstract fun isFileOpen(file: VirtualFile): Boolean
    abstract fun hasOpenFiles(): Boolean
    /** The editor area component (tabs); the host's main window shows it. */
    abstract val component: JComponent
    open fun getFocusedEditor(): FileEditor? = selectedEditor

    companion object {
        private val KEY = Key.create<FileEditorManager>("FileEditorManager")
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager {
            // Creates the implementation on first use and keeps it in the project's user data,
            // whereas the platform looks the manager up as a project service.
            project.getUserData(KEY)?.let { return it }
            synchronized(project) {
                project.getUserData(KEY)?.let { return it }
                return FileEditorManagerImpl(project).also { project.putUserData(KEY, it) }
            }
        }
    }
}
