package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

/**
 * Listener interface for file events.
 */
interface FileListener {
    /**
     * The platform wrapper never passes binary files to these callbacks.
     */
    fun fileOpened(file: EditorFile)
    fun fileClosed(file: EditorFile)
    fun fileSelected(file: EditorFile)
}
