/*
 * Replaces whole document lines with an edit's code block inside a write command, so the change
 * runs under the write lock and is undoable as one step.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.agent.rpc.CodeEdit
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor

class CodeDiff(
    val codeEdit: CodeEdit,
    val editor: Editor,
) {

    fun applyDiff() {
        WriteCommandAction.runWriteCommandAction(editor.project) {

            val start = editor.document.getLineStartOffset(codeEdit.start)
            // getLineEndOffset excludes the line separator, so the newline after the end line
            // survives the replacement.
            val end = editor.document.getLineEndOffset(codeEdit.end)

            editor.document.replaceString(start, end, codeEdit.codeblock)
        }
    }
}
