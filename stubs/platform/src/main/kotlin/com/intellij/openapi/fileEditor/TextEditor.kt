package com.intellij.openapi.fileEditor
// Stand-in for the IntelliJ Platform's TextEditor: a plain host implementation, not the real platform.
import com.intellij.openapi.editor.Editor

interface TextEditor : FileEditor {
    val editor: Editor
    fun canNavigateTo(navigatable: OpenFileDescriptor): Boolean = true
    fun navigateTo(navigatable: OpenFileDescriptor) { navigatable.navigateIn(editor) }
}
