/*
 * Keeps a map for each project from URI to OpenFile. The maps are first filled from files already
 * open when the service is built, and editor listeners keep them current after that. Opening or
 * selecting a file adds its entry or refreshes it. Closing a file removes its entry, and closing a
 * project drops that project's whole map. Visible-range callbacks change the stored OpenFile in
 * place. Reads return up to ten of the current project's most recently active files, leaving out
 * the active one.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.platform.utils.LogicalPositionRange
import com.github.cyvotia.platform.utils.ProjectService
import com.intellij.openapi.editor.LogicalPosition
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

fun OpenFilesService(
    projectService: ProjectService<Project> = OpenFilesProjectService(),
    timestampService: TimestampService = TimestampService(),
): OpenFilesService = object : OpenFilesService {
    // Outer key is the project and inner key is the URI, so reopening a file under the same URI
    // replaces its earlier entry.
    private val projectOpenFiles = ConcurrentHashMap<Project, MutableMap<String, OpenFile>>()

    init {
        initOpenFiles()
        initFileListeners()
    }

    override val openFiles: List<OpenFile>?
        get() {
            // Example: with 12 tracked files, one of them active, the active file is dropped, the
            // other 11 are sorted newest activeAt first, and the top 10 are returned. If only the
            // active file is tracked, the empty result becomes null.
            return projectOpenFiles[projectService.getCurrentProject()]?.values
                ?.filter { openFile -> openFile.uri != projectService.getCurrentProject().getActiveFileUri() }
                ?.sortedByDescending { openFile -> openFile.activeAt }
                ?.take(10)
                ?.takeIf { openFiles -> openFiles.isNotEmpty() }
        }

    // Seeded files use their modifiedAt as both openedAt and activeAt, so they rank by last
    // modification until selected.
    private fun initOpenFiles() {
        for (project in projectService.getAllProjects()) {
            project.getAllOpenFiles()
                .map { file -> toOpenFile(file, file.modifiedAt) }
                .forEach { openFile -> addFile(getOpenFiles(project), openFile) }
        }
    }

    private fun initFileListeners() {
        projectService.getAllProjects().forEach(::addFileListener)
        projectService.onProjectOpened(::addFileListener)
        // A later getOpenFiles call for a closed project would recreate an empty map through
        // getOrPut.
        projectService.onProjectClosed { project -> projectOpenFiles.remove(project) }
    }

    // getOrPut creates an empty map the first time, so callbacks never find a project entry
    // missing.
    private fun getOpenFiles(project: Project) = projectOpenFiles.getOrPut(project, ::OpenFileMap)

    private fun addFileListener(project: Project) = project.addFileListener(
        object : FileListener {
            override fun fileOpened(file: EditorFile) {
                addFile(getOpenFiles(project), toOpenFile(file))
            }

            override fun fileClosed(file: EditorFile) {
                removeFile(getOpenFiles(project), file.uri)
            }

            // Selecting a file already tracked only bumps activeAt and keeps openedAt and its
            // range listener. An untracked file is added as if newly opened.
            override fun fileSelected(file: EditorFile) {
                val previouslyOpenedFile = getFile(getOpenFiles(project), file.uri)
                if (previouslyOpenedFile != null) {
                    previouslyOpenedFile.activeAt = timestampService.now
                } else {
                    addFile(getOpenFiles(project), toOpenFile(file))
                }
            }
        },
    )

    private fun addFile(map: MutableMap<String, OpenFile>, file: OpenFile) {
        map[file.uri] = file
    }

    private fun getFile(map: MutableMap<String, OpenFile>, uri: String) = map[uri]

    private fun removeFile(map: MutableMap<String, OpenFile>, uri: String) {
        map.remove(uri)
    }

    // When modifiedAt is null, both timestamps take the current time from timestampService.
    private fun toOpenFile(editorFile: EditorFile, modifiedAt: Instant? = null): OpenFile {
        val now = modifiedAt ?: timestampService.now
        val openFile = OpenFile(
            uri = editorFile.uri,
            openedAt = now,
            activeAt = now,
            visibleRange = editorFile.initialVisibleRange?.let(::toFileVisibleRange)
        )
        // The callback holds this same OpenFile, so range updates change the stored entry
        // directly. Ranges whose end line comes before the start line are ignored.
        editorFile.addVisibleRangeListener { visibleRange ->
            if (visibleRange.end.line >= visibleRange.start.line) {
                openFile.visibleRange = toFileVisibleRange(visibleRange)
            }
        }

        return openFile
    }

    private fun toFileVisibleRange(range: LogicalPositionRange) =
        FileVisibleRange(
            start = toFilePosition(range.start),
            end = toFilePosition(range.end)
        )

    // Copies the line unchanged and maps LogicalPosition column to character.
    private fun toFilePosition(position: LogicalPosition) =
        FilePosition(
            line = position.line,
            character = position.column
        )
}

/**
 * Default clock, which reads the system time on each access.
 */
private fun TimestampService() = object : TimestampService {
    override val now: Instant
        get() = Instant.now()
}

/**
 * Creates the per-project URI map that getOrPut installs.
 */
fun OpenFileMap(): MutableMap<String, OpenFile> = mutableMapOf()
