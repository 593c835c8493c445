package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.BuildTool
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTool

/**
 * Merges in place and returns the same instance, so calls can be chained.
 */
internal fun DirectoryMetadata.addContents(contents: DirectoryContents): DirectoryMetadata = this.apply {
    languages += contents.languages
    buildTools += contents.buildTools
}

internal fun ProjectFile.getContents(): DirectoryContents = DirectoryContents().apply {
    files.forEach { file ->
        val buildTool = file.toProjectBuildTool()
        // A recognised build file counts only as a build tool. Its language is not also added.
        if (buildTool != null) {
            addBuildTool(buildTool)
        } else {
            val language = file.getLanguage()
            if (language != null) {
                addLanguage(language)
            }
        }
    }
}

/**
 * Uses the first BuildTool entry whose build files match this name.
 */
private fun ProjectFile.toProjectBuildTool(): ProjectBuildTool? = BuildTool.forBuildFile(name)?.let {
    ProjectBuildTool(
        buildTool = it,
        buildFile = this
    )
}
