/*
 * Registers go.mod as a build file whose parser returns an empty ProjectLibraries for every file.
 * The helpers below split the text in two stages: REQUIRE_REGEX pulls out the body of each
 * parenthesised require block, then DEPENDENCY_REGEX pairs the first two whitespace-separated
 * tokens of each entry as module and version.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

object GoMod : BuildFile {
    override val filename = "go.mod"
    override val parser = object: BuildFileParser {
        private val REQUIRE = "REQUIRE"
        // The body ends at the first ')', so a single-line require without parentheses is not
        // captured.
        private val REQUIRE_REGEX = Regex("""require\s*\((?<$REQUIRE>[^)]*)\s*\)""")
        private val MODULE = "MODULE"
        private val VERSION = "VERSION"
        // For example 'github.com/pkg/errors v0.9.1' gives module github.com/pkg/errors and
        // version v0.9.1.
        private val DEPENDENCY_REGEX = Regex("""\s*(?<$MODULE>\S+)\s*(?<$VERSION>\S+)""")
    
        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            return ProjectLibraries()
        }
    
        private fun getRequireBlocks(fileContents: String): Sequence<String> {
            return REQUIRE_REGEX
                .findAll(fileContents)
                .map { it.groups[REQUIRE]?.value }
                .filterNotNull()
        }
    
        private fun getDependencies(requireBlock: String): Sequence<Pair<String?, String?>> {
            return DEPENDENCY_REGEX
                .findAll(requireBlock)
                .map { 
                    val name = it.groups[MODULE]?.value?.trim()
                    val version = it.groups[VERSION]?.value?.trim()
                    name to version
                }
        }
    }
}
