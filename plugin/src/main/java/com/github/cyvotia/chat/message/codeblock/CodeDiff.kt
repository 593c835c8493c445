/*
 * Writes one code edit into an editor's document as a single undoable write command.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.agent.rpc.CodeEdit
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor

// Replaces the edit's line range in the editor document with its code block
class CodeDiff(val codeEdit: CodeEdit, val editor: Editor) {
	fun applyDiff() {
		com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(editor.project) {
			val startOffset = editor.document.getLineStartOffset(codeEdit.start)
			val endOffset = editor.document.getLineEndOffset(codeEdit.end)
			editor.document.replaceString(startOffset, endOffset, codeEdit.codeblock,)
		}
	}
}
