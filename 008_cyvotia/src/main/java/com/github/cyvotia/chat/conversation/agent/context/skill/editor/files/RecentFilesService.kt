package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

interface RecentFilesService {
    /**
     * Callers must handle a null result as well as an empty list.
     */
    fun getRecentFiles(): List<RecentFile>?
}
