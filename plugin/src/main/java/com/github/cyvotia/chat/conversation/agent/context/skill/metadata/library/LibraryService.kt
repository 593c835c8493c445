/*
 * Picks a library provider by source language and asks it for the libraries of the current file's
 * module, or of the whole project when no file is given. The JVM languages share one provider and
 * Python has its own. Every other language gets an empty result. Provider exceptions never escape
 * this service; they become an empty ProjectLibraries.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider.JvmLibraryProvider
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider.LibraryProvider
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider.PythonLibraryProvider

/**
 * Both providers are parameters defaulting to the shared singletons, so another LibraryProvider
 * can be passed in place of either one.
 */
fun LibraryService(
    jvmLibraryProvider: LibraryProvider = JvmLibraryProvider,
    pythonLibraryProvider: LibraryProvider = PythonLibraryProvider
) = object : LibraryService {

    override fun getProjectLibraries(language: Language, project: Project, currentFile: ProjectFile?): ProjectLibraries {
        return when (language) {
            Language.JAVA, Language.KOTLIN, Language.SCALA, Language.GROOVY -> jvmLibraryProvider.getLibraries(project, currentFile)
            Language.PYTHON -> pythonLibraryProvider.getLibraries(project, currentFile)
            else -> ProjectLibraries()
        }
    }

    // Module libraries of the current file when one is given, otherwise the whole project's; empty on any failure
    private fun LibraryProvider.getLibraries(project: Project, currentFile: ProjectFile? = null) = runCatching {
        // Any exception thrown by either lookup is caught here and replaced by an empty
        // ProjectLibraries.
        currentFile?.let { getModuleLibraries(it) } ?: getProjectLibraries(project)
    }.recover { ProjectLibraries() }.getOrDefault(ProjectLibraries())

}

/**
 * Tells the known libraries a project uses in one language.
 */
interface LibraryService {
    fun getProjectLibraries(language: Language, project: Project, currentFile: ProjectFile?): ProjectLibraries
}
