/*
 * Opens the IDE's idea.log from the platform log directory in a focused text editor of the given
 * project. It then scrolls to the end so the newest entries show.
 */
package com.github.cyvotia.platform.utils

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem

fun openIdeaLog(project: Project) {

    val path = java.io.File(PathManager.getLogPath(), "idea.log").path
    // Returns silently when the file system holds no such file.
    val file = LocalFileSystem.getInstance().findFileByPath(path) ?: return
    val descriptor = OpenFileDescriptor(project, file)
    val editor = FileEditorManager.getInstance(project).openTextEditor(descriptor, true)
    // Skipped when no text editor was opened.
    editor?.let { EditorUtil.scrollToTheEnd(it) }

}
