/*
 * Describes Maven's pom.xml build file and supplies a parser for it. parseLibraries returns a new,
 * empty ProjectLibraries without reading the file. The private helpers form a three-stage regex
 * chain: getDependenciesBlock extracts the body of each dependencies element, getDependencies
 * splits that body into dependency bodies, and getDependency reads group, artifact and version
 * from one body into a Dependency.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

object PomXml : BuildFile {

    override val filename: String = "pom.xml"

    override val parser: BuildFileParser =
        object : BuildFileParser {
            override fun parseLibraries(file: ProjectFile): ProjectLibraries {
                return ProjectLibraries()
            }

            private val DEPENDENCIES: String = "DEPENDENCIES"
            // The lazy .*? ends each match at the first closing dependencies tag, and
            // DOT_MATCHES_ALL lets a body span several lines, so findAll yields one body for each
            // dependencies element.
            private val DEPENDENCIES_BLOCK_REGEX: Regex =
                Regex("<dependencies>(?<$DEPENDENCIES>.*?)</dependencies>", RegexOption.DOT_MATCHES_ALL)

            private fun getDependenciesBlock(fileContents: String): Sequence<String> {
                return DEPENDENCIES_BLOCK_REGEX.findAll(fileContents)
                    .map {
                        it.groups[DEPENDENCIES]?.value
                    }
                    .filterNotNull()
            }

            private val DEPENDENCY: String = "DEPENDENCY"
            private val DEPENDENCIES_REGEX: Regex =
                Regex("<dependency>(?<$DEPENDENCY>.*?)</dependency>", RegexOption.DOT_MATCHES_ALL)

            private fun getDependencies(dependenciesBlock: String): Sequence<String> {
                return DEPENDENCIES_REGEX.findAll(dependenciesBlock)
                    .map {
                        it.groups[DEPENDENCY]?.value
                    }
                    .filterNotNull()
            }

            private val GROUP: String = "GROUP"
            private val ARTIFACT: String = "ARTIFACT"
            private val VERSION: String = "VERSION"
            // The coordinates must come in the order groupId, artifactId, version. Between them
            // there must be at least one character, consumed by the dot, and then any whitespace.
            // Values cannot contain whitespace, and version may be empty. For example, groupId
            // org.x, a newline and indent, artifactId y, a newline, then version 1.0 yields group
            // org.x, artifact y and version 1.0.
            private val DEPENDENCY_REGEX: Regex =
                Regex(
                    "<groupId>(?<$GROUP>\\S+)</groupId>.\\s*<artifactId>(?<$ARTIFACT>\\S+)</artifactId>.\\s*<version>(?<$VERSION>\\S*)</version>",
                    RegexOption.DOT_MATCHES_ALL,
                )

            private fun getDependency(dependencies: String): Sequence<Dependency> {
                return DEPENDENCY_REGEX.findAll(dependencies)
                    .map {
                        val group = it.groups[GROUP]?.value?.trim()
                        val artifact = it.groups[ARTIFACT]?.value?.trim()
                        val version = it.groups[VERSION]?.value?.trim()
                        Dependency(group, artifact, version)
                    }
            }
        }
}
