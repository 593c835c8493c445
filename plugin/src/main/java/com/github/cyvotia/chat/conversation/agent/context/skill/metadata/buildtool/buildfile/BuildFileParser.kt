/*
 * Contract for reading the libraries a given build file declares. Each parser returns them as a
 * mutable ProjectLibraries list.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

/**
 * Reads the libraries a build file declares.
 */
interface BuildFileParser {
    fun parseLibraries(file: ProjectFile): ProjectLibraries
}
