package com.intellij.diff.editor
// Stand-in for the IntelliJ Platform's DiffEditorTabFilesManager: opens a diff file in the editor area; not the real platform.
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class DiffEditorTabFilesManager private constructor(private val project: Project) {
    fun showDiffFile(diffFile: VirtualFile, focusEditor: Boolean): Array<FileEditor> =
        FileEditorManager.getInstance(project).openFile(diffFile, focusEditor)

    companion object {
        @JvmStatic fun getInstance(project: Project): DiffEditorTabFilesManager = DiffEditorTabFilesManager(project)
    }
}
