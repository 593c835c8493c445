package com.github.cyvotia.chat.conversation.agent.context.skill.labels

/**
 * Reads a marker file and tells which project labels its content implies.
 */
fun interface FileContentLabelProvider {
    fun getLabelsForFile(file: ProjectFile): List<String>
}
