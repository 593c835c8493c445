/*
 * Describes Python's requirements.txt file and supplies a parser for it whose parseLibraries
 * returns a new, empty ProjectLibraries; a private helper pairs package names with pinned versions
 * by regex.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

object RequirementsTxt : BuildFile {

    override val filename: String = "requirements.txt"

    override val parser: BuildFileParser =
        object : BuildFileParser {
            override fun parseLibraries(file: ProjectFile): ProjectLibraries {
                return ProjectLibraries()
            }

            private val NAME: String = "NAME"
            private val VERSION: String = "VERSION"
            // Only exact pins with no spaces around the operator match. For example,
            // requests==2.31.0 gives (requests, 2.31.0), while flask>=2.0 or requests == 2.31.0
            // gives nothing.
            private val REGEX: Regex = Regex("(?<$NAME>\\S+)==(?<$VERSION>\\S+)")

            private fun getDependencies(fileContents: String): Sequence<Pair<String?, String?>> {
                return REGEX.findAll(fileContents)
                    .map {
                        val name = it.groups[NAME]?.value?.trim()
                        val version = it.groups[VERSION]?.value?.trim()
                        name to version
                    }
            }
        }
}
