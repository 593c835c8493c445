package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language
import com.intellij.openapi.vfs.VirtualFile

/**
 * A file or directory of a project, as the metadata scan reads it.
 */
interface ProjectFile {
    val path: String
    val name: String
    val extension: String?
    val isDirectory: Boolean
    val parent: ProjectFile?
    val children: List<ProjectFile>
    val isIgnored: Boolean

    fun read(): String
}

internal fun ProjectFile(virtualFile: VirtualFile, project: com.intellij.openapi.project.Project): ProjectFile = File(virtualFile, project)

/** The files (not directories) directly in this directory. */
internal val ProjectFile.files: List<ProjectFile>
    get() = children.filter { !it.isDirectory }

fun ProjectFile.getLanguage(): Language? = extension?.let { Language.forFileExtension(it) }
