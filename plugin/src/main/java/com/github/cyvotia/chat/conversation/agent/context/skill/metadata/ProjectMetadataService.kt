package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.LanguageService
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.LibraryService
import com.github.cyvotia.platform.utils.ProjectService

/**
 * Service for getting metadata about the project's structure and contents,
 * such as the different languages used, and specific recognizable libraries.
 */
fun ProjectMetadataService(
    projectService: ProjectService<Project> = ProjectService { PlatformProjectWrapper(it) },
    languageService: LanguageService = LanguageService(),
    libraryService: LibraryService = LibraryService(),
    asyncExecutor: (() -> Unit) -> AsyncExecutor = TimeIntervalAsyncExecutor(10000L)
): ProjectMetadataService = MetadataService(
    projectService = projectService,
    languageService = languageService,
    libraryService = libraryService,
    asyncExecutor = asyncExecutor
)

/**
 * The current project's metadata, or null when it has no files of a known language.
 */
interface ProjectMetadataService {
    val projectMetadata: ProjectMetadata?
}
