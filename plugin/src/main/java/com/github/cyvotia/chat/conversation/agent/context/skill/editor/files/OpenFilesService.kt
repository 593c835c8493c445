/*
 * Supplies a nullable list of open files for the agent context.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

interface OpenFilesService {
    val openFiles: List<OpenFile>?
}
