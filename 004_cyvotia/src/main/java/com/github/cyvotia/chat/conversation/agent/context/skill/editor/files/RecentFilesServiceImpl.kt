/*
 * Tracks, for each project, which editor files are open and which were recently closed, and
 * returns up to ten of them for the current project, leaving out the active file. Open files are
 * seeded from each project's open editors at construction. File listeners then keep them current:
 * they add a file on open, refresh its activeAt on select, and move it into a bounded closed-file
 * deque on close. Both concurrent maps are keyed by Project, and both entries are dropped when a
 * project closes. Results rank open files by activeAt first, then fill the remaining slots from
 * the newest closed files.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.platform.utils.LogicalPositionRange
import com.github.cyvotia.platform.utils.ProjectService
import com.intellij.openapi.editor.LogicalPosition
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * Creates an implementation of the `RecentFilesService` interface.
 * Use an eviction policy to keep tracking 10 recent files.
 * New opened non-active files/In-active files will be evicted by the newly opened/visible files
 *
 * @see RecentFilesService for reference
 *
 * @param projectService A service to interact with the project.
 * @param timestampService A service to get the current timestamp.
 */
fun RecentFilesService(
    projectService: ProjectService<Project>,
    timestampService: TimestampService,
): RecentFilesService = object : RecentFilesService {
    // Caps both the returned list and each project's closed-file deque.
    private val MAX_NUM_FILES = 10
    // Keyed by project and then by URI, so reopening or reselecting a URI replaces or updates one
    // entry instead of adding a duplicate.
    private val projectOpenFiles = ConcurrentHashMap<Project, MutableMap<String, RecentFile>>()
    // The oldest closed file sits at the front and the newest at the back.
    private val projectRecentFiles = ConcurrentHashMap<Project, ArrayDeque<RecentFile>>()

    /**
     * Initializes open files and file listeners for the project.
     */
    init {
        initOpenFiles()
        initFileListeners()
    }

    // For example, with 3 open non-active files and 8 closed files, the three open ones come first
    // by latest activeAt, then the 7 newest closed files bring the list to 10, and the oldest
    // closed file is left out.
    override fun getRecentFiles(): List<RecentFile>? {
        val files = mutableListOf<RecentFile>()
        val activeFileUri = projectService.currentProject.activeFileUri
        val openFiles =
            projectOpenFiles[projectService.currentProject]?.values?.toList()
                ?.filter { it.uri != activeFileUri }?.sortedByDescending { it.activeAt }
                ?.take(MAX_NUM_FILES)
                ?: emptyList()
        files.addAll(openFiles)
        if (files.size < MAX_NUM_FILES) {
            val recentFiles = projectRecentFiles[projectService.currentProject] ?: ArrayDeque()
            // Reversed so that the newest closed files, which were appended at the back, are
            // considered first.
            for (recentFile in recentFiles.reversed()) {
                // A URI that was closed and later reopened stays in the deque while also being
                // open, so this check keeps it only once.
                if (recentFile.uri != activeFileUri && !containsUri(files, recentFile.uri)) {
                    files.add(recentFile)
                }
                if (files.size >= MAX_NUM_FILES) break
            }
        }
        // Null, not an empty list, signals that there are no candidates.
        if (files.isEmpty()) return null
        return files
    }

    private fun initOpenFiles() {
        // Each file's modifiedAt becomes both openedAt and activeAt, so the initial order follows
        // modification time; a null modifiedAt falls back to now.
        projectService.allProjects.forEach { project ->
            project.allOpenFiles.map { it.toOpenFile(it.modifiedAt) }.forEach { addFile(getOpenFiles(project), it) }
        }
    }

    private fun initFileListeners() {
        projectService.allProjects.forEach { project -> addFileListener(project) }

        // Projects opened later also get listeners, and closing a project discards its tracked
        // state.
        projectService.onProjectOpened { project -> addFileListener(project) }

        projectService.onProjectClosed { project ->
            projectOpenFiles.remove(project)
            projectRecentFiles.remove(project)
        }
    }

    // Creates the map on first use for a project that has no entry yet.
    private fun getOpenFiles(project: Project): MutableMap<String, RecentFile> {
        var openFiles = projectOpenFiles[project]
        if (openFiles == null) {
            openFiles = RecentFileMap()
            projectOpenFiles[project] = openFiles
        }
        return openFiles
    }

    private fun getRecentFiles(project: Project): ArrayDeque<RecentFile> {
        var recentFiles = projectRecentFiles[project]
        if (recentFiles == null) {
            recentFiles = ArrayDeque()
            projectRecentFiles[project] = recentFiles
        }
        return recentFiles
    }

    private fun addFileListener(project: Project) {
        project.addFileListener(object : FileListener {
            override fun fileOpened(file: EditorFile) {
                addFile(getOpenFiles(project), file.toOpenFile())
            }

            override fun fileClosed(file: EditorFile) {
                // Only files tracked as open move to the deque; a URI that is not tracked is
                // ignored.
                val closedFile = removeFile(getOpenFiles(project), file.uri)
                if (closedFile != null) {
                    closedFile.type = RecentFileType.RECENT
                    // Stamped with the close time so ranking reflects when the file was last seen.
                    closedFile.activeAt = timestampService.getNow()
                    getRecentFiles(project).addLast(closedFile)
                    // Trims from the front, so only the 10 most recently closed files remain.
                    while (getRecentFiles(project).size > MAX_NUM_FILES) {
                        getRecentFiles(project).removeFirst()
                    }
                }
            }

            override fun fileSelected(file: EditorFile) {
                val previouslyOpenedFile = getFile(getOpenFiles(project), file.uri)
                // A selected file that is not yet in the map is registered as a newly opened file.
                previouslyOpenedFile?.run { activeAt = timestampService.getNow() }
                    ?: addFile(getOpenFiles(project), file.toOpenFile())
            }
        })
    }

    private fun addFile(map: MutableMap<String, RecentFile>, file: RecentFile) {
        map[file.uri] = file
    }

    private fun getFile(map: MutableMap<String, RecentFile>, uri: String): RecentFile? = map[uri]

    private fun removeFile(map: MutableMap<String, RecentFile>, uri: String): RecentFile? = map.remove(uri)

    // The returned object keeps taking visible-range updates from the editor file through the
    // listener, so its range can change after creation.
    private fun EditorFile.toOpenFile(modifiedAt: Instant? = null): RecentFile {
        val timestamp = modifiedAt ?: timestampService.getNow()

        return RecentFile(
            type = RecentFileType.OPEN,
            uri = this.uri,
            openedAt = timestamp,
            activeAt = timestamp,
            visibleRange = this.initialVisibleRange?.toFileVisibleRange()
        ).apply {
            // Updates are ignored when the end line is 0 or start is not before end; for example,
            // lines 12..12 leave the previous range in place.
            this@toOpenFile.addVisibleRangeListener { visibleRange ->
                if (
                    visibleRange.end.line != 0 &&
                    visibleRange.start.line < visibleRange.end.line
                ) {
                    this.visibleRange = visibleRange.toFileVisibleRange()
                }
            }
        }
    }

    private fun LogicalPositionRange.toFileVisibleRange() =
        FileVisibleRange(this.start.toFilePosition(), this.end.toFilePosition())

    private fun LogicalPosition.toFilePosition() = FilePosition(this.line, this.column)

    private fun containsUri(
        list: List<RecentFile>,
        uri: String?,
    ): Boolean {
        // A null URI never matches any file.
        if (uri == null) return false
        for (file in list) {
            if (file.uri == uri) {
                return true
            }
        }
        return false
    }
}
