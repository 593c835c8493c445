/*
 * Registers Makefile as a build file whose parser reports no libraries: parseLibraries returns a
 * new, empty ProjectLibraries whatever the file holds.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

object Makefile : BuildFile {
    override val filename = "Makefile"
    override val parser = object: BuildFileParser {
        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            return ProjectLibraries()
        }
    }
}
