/*
 * Registers Pipfile as a build file whose parser returns an empty ProjectLibraries for every file.
 * The helpers read the text in two passes. PACKAGES_REGEX captures the lines under each [packages]
 * or [dev-packages] header up to the first blank line. DEPENDENCY_REGEX then reads a name and an
 * optional quoted version from each line.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

import kotlin.text.RegexOption

object PipFile : BuildFile {
    override val filename = "Pipfile"
    override val parser = object: BuildFileParser {
        private val PACKAGES = "PACKAGES"
        private val PACKAGES_REGEX = Regex("""\[(?:packages|dev-packages)]\n(?<$PACKAGES>(?:.+(?:\n|$))*)""")
        private val NAME = "NAME"
        private val VERSION = "VERSION"
        // With MULTILINE, ^ and $ anchor to each line. 'requests = "==2.31.0"' gives version
        // ==2.31.0, while "*" or a table value leaves the version null.
        private val DEPENDENCY_REGEX = Regex("""^(?<NAME>\S+)\s+=\s(?:['"](?<VERSION>[^*]\S+)['"]$)?""", RegexOption.MULTILINE)
    
        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            return ProjectLibraries()
        }
    
        private fun getPackagesBlocks(fileContents: String): Sequence<String> {
            return PACKAGES_REGEX
                .findAll(fileContents)
                .map { it.groups[PACKAGES]?.value }
                .filterNotNull()
        }
    
        private fun getDependencies(packagesBlock: String): Sequence<Pair<String?, String?>> {
            return DEPENDENCY_REGEX
                .findAll(packagesBlock)
                .map { 
                    val name = it.groups[NAME]?.value?.trim()
                    val version = it.groups[VERSION]?.value?.trim()
                    name to version
                }
        }
    
    }

}
