/*
 * Builds a tree of DirectoryMetadata that mirrors the project's non-ignored directories. Each node
 * records the build tools and languages found among its own direct files. getDirectoryMetadata
 * builds the children first, then classifies this directory's files with getContents and merges
 * them in through addContents. getClosestProjectRootDirectoryToFile then walks the finished tree
 * to find the deepest directory that holds a file and has a build tool.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.BuildTool
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTool
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTools
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language

internal fun DirectoryMetadata.addContents(contents: DirectoryContents): DirectoryMetadata = this.apply {
    // Languages are appended in order. buildTools is a set, so a ProjectBuildTool equal to one
    // already present is kept once.
    languages += contents.languages
    buildTools += contents.buildTools
}

internal fun ProjectFile.getContents(): DirectoryContents = DirectoryContents().apply {
    files.forEach { file ->
        val buildTool = file.toProjectBuildTool()
        // A build file is never also checked for a language. For example, a file named as a Gradle
        // build file becomes a Gradle entry only.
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
 * Matching uses the file name alone, ignoring case and surrounding spaces, through
 * BuildTool.forBuildFile.
 */
private fun ProjectFile.toProjectBuildTool(): ProjectBuildTool? = BuildTool.forBuildFile(name)?.let {
    ProjectBuildTool(
        buildTool = it,
        buildFile = this
    )
}

/**
 * The languages and build tools of one directory's own files, with the metadata of its subdirectories.
 */
internal class DirectoryMetadata(
    val directory: ProjectFile,
    val children: List<DirectoryMetadata> = emptyList(),
) {
    val languages: MutableList<Language> = mutableListOf()
    val buildTools: ProjectBuildTools = ProjectBuildTools()

    /** The deepest directory holding [file] that has a build file, or null when none has. */
    fun getClosestProjectRootDirectoryToFile(file: ProjectFile): DirectoryMetadata? {
        // A trailing slash is added before the prefix test, so /a/bc is not treated as inside
        // /a/b. A directory path already ending in '/' is trimmed first to avoid '//'.
        if (!file.path.startsWith(directory.path.trimEnd('/') + "/")) return null
        // Children are searched first, so a nested build directory wins. For a file under /p/app,
        // with build files in both /p and /p/app, the /p/app node is returned. Otherwise this node
        // is returned only if it has a build tool.
        return children.firstNotNullOfOrNull { it.getClosestProjectRootDirectoryToFile(file) }
            ?: this.takeIf { buildTools.isNotEmpty() }
    }
}

/** Scans the project's base directory, skipping ignored files; null when the project has none. */
internal fun getDirectoryMetadata(project: Project): DirectoryMetadata? =
    project.baseDir?.let { getDirectoryMetadata(it) }

private fun getDirectoryMetadata(directory: ProjectFile): DirectoryMetadata {
    // Ignored directories are skipped together with their whole subtree.
    val children = directory.children.filter { it.isDirectory && !it.isIgnored }.map { getDirectoryMetadata(it) }
    return DirectoryMetadata(directory, children).addContents(directory.getContents())
}
