// Stand-in for the IntelliJ Platform's EditorCustomization: a plain host implementation, not the real platform.
package com.intellij.ui

import com.intellij.openapi.editor.ex.EditorEx

/** A change applied to the editor of an [EditorTextField] when that editor is created. */
fun interface EditorCustomization {
    fun customize(editor: EditorEx)
}
