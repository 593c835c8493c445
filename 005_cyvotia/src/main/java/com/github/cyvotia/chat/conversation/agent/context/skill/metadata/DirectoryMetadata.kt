/*
 * Builds a directory's contents from the files a ProjectFile lists, placing each file under a
 * recognised build tool or, failing that, its language. It then merges those contents into a
 * metadata object's language and build-tool collections.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.BuildTool
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTool

private fun DirectoryMetadata.addContents(contents: DirectoryContents): DirectoryMetadata {
    languages.addAll(contents.languages)
    buildTools.addAll(contents.buildTools)
    return this
}

private val ProjectFile.contents: DirectoryContents
    get() {
        val contents = DirectoryContents()
        for (file in files) {
            val tool = file.toProjectBuildTool()
            if (tool != null) {
                // When addBuildTool returns non-null the file's language is skipped; otherwise the
                // file also adds its language.
                if (contents.addBuildTool(tool) != null) continue
            }
            file.language?.let { contents.addLanguage(it) }
        }
        return contents
    }

private fun ProjectFile.toProjectBuildTool(): ProjectBuildTool? {
    val tool = BuildTool.forBuildFile(name) ?: return null
    return ProjectBuildTool(tool, this)
}
