/*
 * Abstracts walking a project's files, handing each to a callback as a ProjectFile.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.labels

interface ProjectFileSystem {
    fun walkProjectFiles(block: (ProjectFile) -> Unit = {})
}
