package com.intellij.openapi.fileEditor
// Stand-in for the IntelliJ Platform's FileEditorManagerEvent: a plain host implementation, not the real platform.
import com.intellij.openapi.vfs.VirtualFile

class FileEditorManagerEvent(
    val manager: FileEditorManager,
    val oldFile: VirtualFile?,
    val oldEditor: FileEditor?,
    val newFile: VirtualFile?,
    val newEditor: FileEditor?,
) : java.util.EventObject(manager)
