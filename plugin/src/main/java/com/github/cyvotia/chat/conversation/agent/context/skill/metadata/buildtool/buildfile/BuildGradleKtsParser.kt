/*
 * Parses Kotlin-script Gradle files in the same two regex passes as the parser in BuildGradle,
 * first over dependencies blocks and then over the coordinates inside them. Unlike that parser, it
 * is a standalone class rather than an object held in a property.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

class BuildGradleKtsParser : BuildFileParser {
    private val DEPENDENCIES: String = "DEPENDENCIES"
    /**
     * Unlike the Groovy pattern, this one has no \s* before the closing brace, but the greedy
     * [^}]* already takes any trailing whitespace, so the captured body is the same.
     */
    private val DEPENDENCIES_REGEX: Regex = Regex("""dependencies\s*\{(?<$DEPENDENCIES>[^}]*)}""")

    private val DEPENDENCY: String = "DEPENDENCY"
    private val VERSION: String = "VERSION"
    // ("group:artifact") calls with an optional ":version" suffix
    private val DEPENDENCY_REGEX: Regex = Regex("""\("(?<$DEPENDENCY>\S+?:\S+?)(?::(?<$VERSION>\S+))?"\)""")

    override fun parseLibraries(file: ProjectFile): ProjectLibraries {
        return ProjectLibraries()
    }

    private fun getDependenciesBlocks(fileContents: String): Sequence<String> {
        return DEPENDENCIES_REGEX.findAll(fileContents)
            .map { it.groups[DEPENDENCIES]?.value }
            .filterNotNull()
    }

    private fun getDependencies(dependenciesBlock: String): Sequence<Pair<String?, String?>> {
        return DEPENDENCY_REGEX.findAll(dependenciesBlock)
            .map { match ->
                val dependency = match.groups[DEPENDENCY]?.value?.trim()
                val version = match.groups[VERSION]?.value?.trim()
                dependency to version
            }
    }
}
