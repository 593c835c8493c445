/*
 * Names the Groovy Gradle script build.gradle and supplies a parser for it. The parser's private
 * helpers work in two regex passes: one pulls the body of each dependencies { ... } block, and the
 * other finds quoted coordinates in a body and splits each into a name and an optional version.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

object BuildGradle : BuildFile {
    override val filename: String = "build.gradle"

    override val parser: BuildFileParser = object : BuildFileParser {
        private val DEPENDENCIES: String = "DEPENDENCIES"
        // The body capture stops at the first closing brace, so a block that holds braces of its
        // own yields only the text up to the inner one.
        private val DEPENDENCIES_REGEX: Regex = Regex("""dependencies\s*\{(?<$DEPENDENCIES>[^}]*)\s*}""")

        private val DEPENDENCY: String = "DEPENDENCY"
        private val VERSION: String = "VERSION"
        // Quoted "group:artifact" coordinates with an optional ":version" suffix
        private val DEPENDENCY_REGEX: Regex = Regex("""['"](?<$DEPENDENCY>\S+?:\S+?)(?::(?<$VERSION>\S+))?['"]""")

        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            return ProjectLibraries()
        }

        // filterNotNull drops any match without a captured body, so the sequence holds only
        // strings.
        private fun getDependenciesBlocks(fileContents: String): Sequence<String> {
            return DEPENDENCIES_REGEX.findAll(fileContents)
                .map { it.groups[DEPENDENCIES]?.value }
                .filterNotNull()
        }

        // Example: 'org.jetbrains:annotations:24.0.0' gives "org.jetbrains:annotations" to
        // "24.0.0", and 'g:a' gives "g:a" to null, because the lazy name parts stop at the second
        // colon and the version group is optional.
        private fun getDependencies(dependenciesBlock: String): Sequence<Pair<String?, String?>> {
            return DEPENDENCY_REGEX.findAll(dependenciesBlock)
                .map { match ->
                    val dependency = match.groups[DEPENDENCY]?.value?.trim()
                    val version = match.groups[VERSION]?.value?.trim()
                    dependency to version
                }
        }
    }
}
