package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTool
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTools
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language

/**
 * What the files directly in one directory hold: one language entry per source file, and the build tools.
 */
internal class DirectoryContents {
    val languages: MutableList<Language> = mutableListOf()
    val buildTools: ProjectBuildTools = ProjectBuildTools()

    fun addLanguage(language: Language) = languages.add(language)

    fun addBuildTool(buildTool: ProjectBuildTool) = buildTools.add(buildTool)
}
