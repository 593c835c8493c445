/*
 * Names the Bundler file Gemfile and gives it a parser. The parser's private helper scans the
 * whole text for gem declarations and pairs each gem name with an exact version when one is given.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

object Gemfile : BuildFile {
    override val filename: String = "Gemfile"

    override val parser: BuildFileParser = object : BuildFileParser {
        private val GEM: String = "GEM"
        private val VERSION: String = "VERSION"
        // gem 'name' with an optional quoted version constraint after a comma
        private val REGEX: Regex = Regex("""gem\s*['"](?<$GEM>\S+)['"](?:\s*,\s*['"]\s*=\s*(?<$VERSION>\S+)['"])?""")

        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            return ProjectLibraries()
        }

        // The name group is mandatory in the pattern, so the first element of each pair is set
        // whenever a match occurs; only the version side is null in practice.
        private fun getGems(fileContents: String): Sequence<Pair<String?, String?>> {
            return REGEX.findAll(fileContents)
                .map { match ->
                    val gem = match.groups[GEM]?.value?.trim()
                    val version = match.groups[VERSION]?.value?.trim()
                    gem to version
                }
        }
    }
}
