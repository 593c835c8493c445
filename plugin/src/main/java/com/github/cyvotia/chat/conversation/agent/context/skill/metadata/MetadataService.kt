/*
 * Keeps a per-project cache of directory metadata and turns it into a language, build tool and
 * library summary for the current project and file. Construction scans every open project and
 * registers a file listener for each one. It also hooks project open and close, and starts a
 * background task that hands each project's status a block that recomputes its cache. Listeners
 * only flag structural changes in projectsStatus, and refreshing happens through
 * ProjectStatus.update. Reading projectMetadata fills a missing cache entry on demand, picks the
 * project root closest to the file, and then asks the language and library services.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTool
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.LanguageService
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.ProjectLanguage
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.LibraryService
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibrary
import com.github.cyvotia.platform.utils.ProjectService
import java.util.concurrent.ConcurrentHashMap

internal class MetadataService(
    private val projectService: ProjectService<Project>,
    private val languageService: LanguageService,
    private val libraryService: LibraryService,
    private val asyncExecutor: (() -> Unit) -> AsyncExecutor,
) : ProjectMetadataService {
    /**
     * A key here means a file listener was already registered for that project, and getMetadata
     * relies on this to avoid attaching a second listener.
     */
    private val projectsStatus = ConcurrentHashMap<Project, ProjectStatus>()

    private val projectsDirectoryMetadata = ConcurrentHashMap<Project, DirectoryMetadata>()

    init {
        // Initialize metadata for all open projects
        initProjectsMetadata()
    }

    override val projectMetadata: ProjectMetadata?
        get() = getMetadata(projectService.getCurrentProject())

    private fun initProjectsMetadata() {
        projectService.getAllProjects().forEach {
            initDirectoryMetadata(it)
        }

        projectService.onProjectOpened {
            initDirectoryMetadata(it)
        }

        projectService.onProjectClosed {
            removeDirectoryMetadata(it)
        }

        // The background task walks projectsStatus, which by now holds an entry for every project
        // scanned above.
        asyncExecutor {
            updateDirectoryMetadata()
        }.start()
    }

    private fun updateDirectoryMetadata() {
        projectsStatus.forEach { (project, status) ->
            status.update {
                updateDirectoryMetadata(project)
            }
        }
    }

    private fun initDirectoryMetadata(
        project: Project,
    ): DirectoryMetadata? {
        val metadata = updateDirectoryMetadata(project)

        initStatusListener(project)

        return metadata
    }

    private fun updateDirectoryMetadata(
        project: Project,
    ): DirectoryMetadata? {
        val metadata = getDirectoryMetadata(project)

        // A null result keeps the previous cached entry instead of clearing it, so callers may
        // still read older metadata.
        if (metadata != null) {
            projectsDirectoryMetadata[project] = metadata
        }

        return metadata
    }

    private fun removeDirectoryMetadata(
        project: Project,
    ) {
        // Removing the status entry takes the project out of the background refresh walk, and the
        // listener's null-safe write then does nothing.
        projectsStatus.remove(project)
        projectsDirectoryMetadata.remove(project)
    }

    private fun initStatusListener(project: Project) {
        // This replaces any earlier status, so a project that is initialised again starts with
        // hasChanges false.
        projectsStatus[project] = ProjectStatus(hasChanges = false)

        val listener = object : FileListener {
            override fun onCreateOrDelete() {
                projectsStatus[project]?.hasChanges = true
            }
        }

        project.addFileListener(listener)
    }

    private fun getMetadata(
        project: Project,
        file: ProjectFile? = project.currentFile,
    ): ProjectMetadata? {
        val rootDirectoryMetadata = projectsDirectoryMetadata[project]
            ?: (if (projectsStatus.containsKey(project)) updateDirectoryMetadata(project) else initDirectoryMetadata(project))
            ?: return null

        // With no current file, or no project root found for it, the whole root directory is
        // aggregated instead.
        val projectDirectoryMetadata = file?.let {
            rootDirectoryMetadata.getClosestProjectRootDirectoryToFile(it)
        }

        val metadata =
            projectDirectoryMetadata?.let {
                aggregateProject(it)
            }
                ?: aggregateDirectory(rootDirectoryMetadata)

        // Without a detected language there is nothing to describe, so the build tools are
        // discarded as well and null is returned.
        val language = languageService.getProjectLanguage(project, file, metadata)
            ?: return null
        val libraries = libraryService.getProjectLibraries(language.language, project, file)

        return ProjectMetadata(
            language = language.toProjectMetadataLanguage(),
            buildTools = metadata.buildTools.toProjectMetadataBuildTools(),
            libraries = libraries.toProjectMetadataLibraries(),
        )
    }

    private fun ProjectLanguage.toProjectMetadataLanguage(): Language =
        Language(
            id = this.language.id,
            name = this.language.langName,
            version = this.version,
        )

    /**
     * Several ProjectBuildTool entries can wrap the same build tool. For example, two entries
     * holding one tool yield a single BuildTool after the toSet.
     */
    private fun Set<ProjectBuildTool>.toProjectMetadataBuildTools() =
        map { it.buildTool }.toSet().map { it.toProjectMetadataBuildTool() }

    /**
     * The names are fully qualified because both the buildtool package and this package declare a
     * BuildTool type.
     */
    private fun com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.BuildTool.toProjectMetadataBuildTool() =
        com.github.cyvotia.chat.conversation.agent.context.skill.metadata.BuildTool(
            name = displayName,
            description = null,
        )

    private fun ProjectLibraries.toProjectMetadataLibraries() =
        map { it.toProjectMetadataLibrary() }

    private fun ProjectLibrary.toProjectMetadataLibrary() =
        com.github.cyvotia.chat.conversation.agent.context.skill.metadata.Library(
            name = name,
            version = version,
        )
}
