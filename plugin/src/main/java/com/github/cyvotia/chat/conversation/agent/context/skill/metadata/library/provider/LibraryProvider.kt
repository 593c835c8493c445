package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

/**
 * Finds the known libraries of a whole project, or of the module that holds a file.
 */
interface LibraryProvider {
    fun getProjectLibraries(project: Project): ProjectLibraries

    fun getModuleLibraries(file: ProjectFile): ProjectLibraries
}
