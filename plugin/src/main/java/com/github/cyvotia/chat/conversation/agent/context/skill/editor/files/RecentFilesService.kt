package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.platform.utils.LogicalPositionRange
import com.github.cyvotia.platform.utils.ProjectService
import com.intellij.openapi.editor.LogicalPosition
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

interface RecentFilesService {
    /**
     * Callers must handle a null result as well as an empty list.
     */
    fun getRecentFiles(): List<RecentFile>?
}

/**
 * Creates a map for storing recent files indexed by their URI.
 *
 * @return An empty mutable map for recent files.
 */
fun RecentFileMap() = mutableMapOf<String, RecentFile>()

/**
 * Creates a [RecentFilesService] implementation.
 *
 * Initializes the service and sets up listeners to track file open/close events across all projects.
 * Automatically tracks file activity and maintains a history of recently opened files.
 *
 * @param projectService Service providing access to project instances. Defaults to [RecentFilesProjectService].
 * @param timestampService Service providing timestamps for file operations. Defaults to the system clock.
 * @return A [RecentFilesService] instance ready to track and provide recent file information.
 * @see RecentFilesService
 * @see RecentFile
 * @see RecentFileType
 * @see FileListener
 */
fun RecentFilesService(
    projectService: ProjectService<Project> = RecentFilesProjectService(),
    timestampService: TimestampService = TimestampService()
) = object : RecentFilesService {
    // Caps both the list returned by getRecentFiles and the per-project deque of closed files.
    private val MAX_NUM_FILES = 10
    // Open files are keyed by URI, so a file opened or selected again replaces its entry instead
    // of adding a duplicate.
    private val projectOpenFiles = ConcurrentHashMap<Project, MutableMap<String, RecentFile>>()
    // Closed files are kept oldest first: addLast appends, and trimming removes from the front.
    private val projectRecentFiles = ConcurrentHashMap<Project, ArrayDeque<RecentFile>>()

    // Seeds already-open files before listeners are attached, so those files start with their
    // modifiedAt time rather than the service start time.
    init {
        initOpenFiles()
        initFileListeners()
    }

    // Open files come first, most recently active first, and the active file is left out. Closed
    // files, newest first, then fill any slots left. With 7 open non-active files, at most 3
    // closed files are added.
    override fun getRecentFiles(): List<RecentFile>? {
        // get top files from open files first, then fill in with recent files up to the limit
        val openFiles = projectOpenFiles[projectService.getCurrentProject()]?.values
            ?.toList()
            ?.filter { it.uri != projectService.getCurrentProject().getActiveFileUri() }
            ?.sortedByDescending { it.activeAt }
            ?.take(MAX_NUM_FILES) ?: emptyList()

        val files = mutableListOf<RecentFile>()
        files.addAll(openFiles)

        // When the open files already fill all 10 slots, closed files are not consulted.
        if (files.size < MAX_NUM_FILES) {
            val recentFiles = projectRecentFiles[projectService.getCurrentProject()] ?: ArrayDeque()
            // Reversed because the newest closed file sits at the end of the deque.
            for (recentFile in recentFiles.reversed()) {
                if (files.size >= MAX_NUM_FILES)
                    break

                // A file closed and later reopened can be in both collections; its open entry was
                // added first and wins. The same URI closed several times is also listed only
                // once.
                if (!containsUri(files, recentFile.uri))
                    files.add(recentFile)
            }
        }
        // An empty result becomes null, so callers only test for null.
        return files.ifEmpty { null }
    }

    /**
     * Initializes tracking for files that are already open when the service starts.
     *
     * Scans all open files in all projects and adds them to the open files list.
     */
    private fun initOpenFiles() {
        projectService.getAllProjects().forEach { project ->
            project.getAllOpenFiles()
                .map { file -> toOpenFile(file, file.modifiedAt) }
                .forEach { file -> addFile(getOpenFiles(project), file) }
        }
    }

    /**
     * Registers file listeners for all projects and newly opened projects.
     *
     * Sets up listeners to track when files are opened/closed and a cleanup handler
     * for projects that are closed.
     */
    private fun initFileListeners() {
        projectService.getAllProjects().forEach { project -> addFileListener(project) }

        // Projects opened after startup get the same listener as the ones present at init.
        projectService.onProjectOpened { project -> addFileListener(project) }

        // Both entries of a closed project are dropped, so it is not kept referenced.
        projectService.onProjectClosed { project ->
            projectOpenFiles.remove(project)
            projectRecentFiles.remove(project)
        }
    }

    /**
     * Gets or creates the open files tracking map for a project.
     *
     * @param project The project to get open files for.
     * @return A mutable map of currently open files for the project.
     */
    private fun getOpenFiles(project: Project) = projectOpenFiles.getOrPut(project){ RecentFileMap() }

    /**
     * Gets or creates the recent files tracking list for a project.
     *
     * @param project The project to get recent files for.
     * @return Current list of recently opened files for the project.
     */
    private fun getRecentFiles(project: Project) = projectRecentFiles.getOrPut(project){ ArrayDeque() }

    /**
     * Attaches a file listener to a project to track file open/close events.
     *
     * Listens for file opened, closed, and selected events to maintain the recent files list.
     *
     * @param project The project to attach the listener to.
     */
    private fun addFileListener(project: Project) {
        project.addFileListener(object: FileListener {
            override fun fileOpened(file: EditorFile) {
                // Reopening a tracked URI replaces its entry, which resets openedAt to now.
                addFile(getOpenFiles(project), toOpenFile(file))
            }

            override fun fileClosed(file: EditorFile) {
                // Only files tracked as open move to the recent deque; a close for an unknown URI
                // does nothing.
                val closedFile = removeFile(getOpenFiles(project), file.uri)
                if (closedFile != null) {
                    // The same object is reused, so openedAt is kept while activeAt becomes the
                    // close time.
                    closedFile.type = RecentFileType.RECENT
                    closedFile.activeAt = timestampService.now

                    getRecentFiles(project).apply {
                        addLast(closedFile)
                        // Drops the oldest closed files until at most MAX_NUM_FILES remain.
                        // Repeated closes of one URI each take a slot.
                        while (size > MAX_NUM_FILES) {
                            removeFirst()
                        }
                    }
                }
            }

            // Selection refreshes activeAt; a file not yet tracked is added as open.
            override fun fileSelected(file: EditorFile) {
                val openedFile = getFile(getOpenFiles(project), file.uri)
                if (openedFile != null) {
                    openedFile.activeAt = timestampService.now
                }
                else {
                    addFile(getOpenFiles(project), toOpenFile(file))
                }
            }
        })
    }

    /**
     * Adds or updates a file in the tracked list.
     *
     * @param map The map to add the file to.
     * @param file The file to add.
     */
    private fun addFile(map: MutableMap<String, RecentFile>, file: RecentFile) {
        map[file.uri] = file
    }

    /**
     * Retrieves a file from the tracked list by URI.
     *
     * @param map The map to search in.
     * @param uri The URI of the file to retrieve.
     * @return The [RecentFile] if found, null otherwise.
     */
    private fun getFile(map: MutableMap<String, RecentFile>, uri: String) = map[uri]

    /**
     * Removes a file from the tracked list by URI.
     *
     * @param map The map to remove the file from.
     * @param uri The URI of the file to remove.
     * @return The removed [RecentFile] if found, null otherwise.
     */
    private fun removeFile(map: MutableMap<String, RecentFile>, uri: String) = map.remove(uri)

    /**
     * Converts an [EditorFile] to a [RecentFile] with open status.
     *
     * Sets up a visible range listener to track changes in the file's visible area.
     *
     * @param editorFile The editor file to convert.
     * @param modifiedAt Optional timestamp when the file was modified. Defaults to current time.
     * @return A new [RecentFile] with [RecentFileType.OPEN] status.
     */
    private fun toOpenFile(editorFile: EditorFile, modifiedAt: Instant? = null): RecentFile {
        // Without modifiedAt, openedAt and activeAt both start at the current time.
        val now = modifiedAt ?: timestampService.now
        val openFile = RecentFile(RecentFileType.OPEN, editorFile.uri, now, now,
            editorFile.initialVisibleRange?.let { toFileVisibleRange(it) })

        // Ranges whose end line is before their start line are ignored, so the last valid range is
        // kept.
        editorFile.addVisibleRangeListener { visibleRange ->
            if (visibleRange.end.line >= visibleRange.start.line)
                openFile.visibleRange = toFileVisibleRange(visibleRange)
        }

        return openFile
    }

    /**
     * Converts a [LogicalPositionRange] to a [FileVisibleRange].
     *
     * @param range The logical position range to convert.
     * @return The converted [FileVisibleRange].
     */
    private fun toFileVisibleRange(range: LogicalPositionRange): FileVisibleRange {
        return FileVisibleRange(toFilePosition(range.start), toFilePosition(range.end))
    }

    /**
     * Converts a logical position to a file position.
     *
     * @param position The logical position to convert.
     * @return The converted [FilePosition].
     */
    private fun toFilePosition(position: LogicalPosition): FilePosition {
        return FilePosition(position.line, position.column)
    }

    /**
     * Checks if a file with the given URI exists in the list.
     *
     * @param files List of files to search.
     * @param uri URI to search for.
     * @return True if a file with the URI exists, false otherwise.
     */
    private fun containsUri(files: List<RecentFile>, uri: String): Boolean {
        // Linear scan is enough since the list never exceeds MAX_NUM_FILES.
        for (file in files) {
            if (file.uri == uri) return true
        }
        return false
    }
}

/**
 * Creates a [TimestampService] implementation that uses the system clock.
 *
 * @return A [TimestampService] instance that returns the current system time.
 */
private fun TimestampService() = object: TimestampService {
    // Each read returns a fresh Instant.
    override val now: Instant
        get() = Instant.now()
}
