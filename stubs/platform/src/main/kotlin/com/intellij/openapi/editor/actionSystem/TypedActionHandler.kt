// Stand-in for the IntelliJ Platform's TypedActionHandler: a plain host implementation, not the real platform.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor

fun interface TypedActionHandler {
    fun execute(editor: Editor, charTyped: Char, dataContext: DataContext)
}
