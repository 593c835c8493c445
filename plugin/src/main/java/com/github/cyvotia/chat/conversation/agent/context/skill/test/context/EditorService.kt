package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

/**
 * Gives the file of the current editor, if any.
 */
interface EditorService {
    val currentFile: EditorFile?
}
