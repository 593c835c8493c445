package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Project
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.Language
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider.JvmLibraryProvider
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider.LibraryProvider
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.provider.PythonLibraryProvider

/**
 * Creates a platform-backed [LibraryService] implementation.
 *
 * The service returns [ProjectLibraries] for the requested [Language], delegating to the appropriate
 * [LibraryProvider]:
 * - [Language.JAVA], [Language.KOTLIN], [Language.SCALA], [Language.GROOVY] use [jvmLibraryProvider]
 * - [Language.PYTHON] uses [pythonLibraryProvider]
 * - All other languages return an empty [ProjectLibraries]
 *
 * If the active [LibraryProvider] throws, returns an empty [ProjectLibraries].
 *
 * @param jvmLibraryProvider provides JVM-based library sources. Defaults to [JvmLibraryProvider].
 * @param pythonLibraryProvider provides Python library sources. Defaults to [PythonLibraryProvider].
 * @return A [LibraryService] implementation backed by the provided library providers.
 */
fun LibraryService(
    jvmLibraryProvider: LibraryProvider = JvmLibraryProvider,
    pythonLibraryProvider: LibraryProvider = PythonLibraryProvider,
): LibraryService {
    return object : LibraryService {
        override fun getProjectLibraries(language: Language, project: Project, currentFile: ProjectFile?): ProjectLibraries =
            when (language) {
                // All four JVM languages share one provider, so they get the same library list.
                Language.JAVA, Language.KOTLIN, Language.SCALA, Language.GROOVY ->
                    getLibraries(jvmLibraryProvider, project, currentFile)
                Language.PYTHON ->
                    getLibraries(pythonLibraryProvider, project, currentFile)
                else -> ProjectLibraries()
            }

        /**
         * When currentFile is given, only its module's libraries are used. Project-wide libraries
         * are used when there is no file or the module lookup returns null.
         */
        private fun getLibraries(libraryProvider: LibraryProvider, project: Project, currentFile: ProjectFile? = null): ProjectLibraries =
            runCatching {
                currentFile
                    ?.let(libraryProvider::getModuleLibraries)
                    ?: libraryProvider.getProjectLibraries(project)
            }.getOrElse { ProjectLibraries() }
    }
}
