// Stand-in for the IdeaVim plugin's CommandStateHelper: a plain host implementation, not the real platform.
package com.maddyhome.idea.vim.helper

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/** The Vim mode of each editor: normal mode unless insert mode was set for that editor. */
object CommandStateHelper {
    private val INSERT_MODE = Key.create<Boolean>("host.vim.insertMode")

    @JvmStatic
    fun inInsertMode(editor: Editor): Boolean = editor.getUserData(INSERT_MODE) == true

    @JvmStatic
    fun setInsertMode(editor: Editor, insert: Boolean) = editor.putUserData(INSERT_MODE, insert)
}
