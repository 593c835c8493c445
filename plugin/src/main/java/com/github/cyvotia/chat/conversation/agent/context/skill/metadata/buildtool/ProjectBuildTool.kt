package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile.BuildFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language

typealias ProjectBuildTools = MutableSet<ProjectBuildTool>

fun ProjectBuildTools() = mutableSetOf<ProjectBuildTool>()

/**
 * The call inside resolves to the set's own isEmpty, because members take precedence over
 * extensions.
 */
fun ProjectBuildTools.isEmpty(): Boolean = isEmpty()

/**
 * Returns a list of languages that are likely to be used in the project based on the build tools available.
 *
 * For example, if the project has a pom.xml file, it is likely that the project uses Java or Kotlin.
 * If the project has a requirements.txt file, it is likely that the project uses Python.
 *
 * Duplicates are allowed.
 */
val MutableSet<ProjectBuildTool>.impliedLanguages: MutableList<Language>
    get() =
        mutableListOf<Language>().apply {
            // Languages are collected into a list, not a set: with MAVEN and GRADLE present the
            // result is JAVA, KOTLIN, JAVA, KOTLIN.
            this@impliedLanguages.forEach { projectBuildTool ->
                addAll(projectBuildTool.buildTool.impliedLanguages)
            }
        }

internal fun buildFiles(vararg buildFiles: BuildFile): List<BuildFile> {
    return buildFiles.toList()
}

internal fun impliedLanguages(vararg languages: Language): List<Language> {
    return languages.toList()
}

/**
 * All build-file name and id matching goes through this, which makes it case-insensitive and
 * whitespace-tolerant.
 */
internal fun String.normalize() = trim().lowercase()

/**
 * A build tool found in a project, with the build file that shows it.
 */
data class ProjectBuildTool(
    val buildTool: BuildTool,
    val buildFile: ProjectFile,
)
