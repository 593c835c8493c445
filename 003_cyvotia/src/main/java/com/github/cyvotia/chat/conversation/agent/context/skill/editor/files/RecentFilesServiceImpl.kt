/*
 * Tracks, for each project, which editor files are open and which were recently closed, and
 * returns them as a ranked list for the current project. Construction first seeds every known
 * project's open files, then registers file listeners, so that project open and close events and
 * file open, select and close events keep two concurrent maps up to date. Open files sit in a map
 * keyed by uri, and closing a file moves its record into a bounded deque ordered from oldest to
 * newest. getRecentFiles merges both, with open files placed first.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.platform.utils.LogicalPositionRange
import com.github.cyvotia.platform.utils.ProjectService
import com.intellij.openapi.editor.LogicalPosition
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class RecentFilesServiceImpl(
    private val projectService: ProjectService<Project>,
    private val timestampService: TimestampService,
) : RecentFilesService {
    /**
     * Limits both the list that getRecentFiles returns and the size of each project's deque of
     * closed files.
     */
    private val MAX_NUM_FILES = 10
    private val projectOpenFiles = ConcurrentHashMap<Project, MutableMap<String, RecentFile>>()
    /**
     * Closed files for each project, appended as they close, so the front holds the oldest and the
     * back the newest.
     */
    private val projectRecentFiles = ConcurrentHashMap<Project, ArrayDeque<RecentFile>>()

    /**
     * Only projects known at construction are seeded. Projects opened later only get a listener,
     * so files already open in them appear only once they are opened or selected.
     */
    init {
        initOpenFiles()
        initFileListeners()
    }

    override fun getRecentFiles(): List<RecentFile>? {
        // Order currently open files by most recently active
        // The currently active file is excluded
        val currentProject = projectService.getCurrentProject()
        // The active file is filtered out of both the open files and the closed files below.
        val activeFileUri = currentProject.getActiveFileUri()

        val files = mutableListOf<RecentFile>()
        // Example: with 7 open files, one of them active, this yields the other 6, most recent
        // activity first, which leaves room for 4 closed files.
        val openFiles =
            projectOpenFiles[currentProject]?.values?.toList()
                ?.filter { it.uri != activeFileUri }
                ?.sortedByDescending { it.activeAt }
                ?.take(MAX_NUM_FILES)
                ?: emptyList()
        files.addAll(openFiles)

        if (files.size < MAX_NUM_FILES) {
            val recentFiles = projectRecentFiles.get(currentProject) ?: ArrayDeque()
            // Walks the deque newest first. The deque can hold the same uri more than once if a
            // file was closed repeatedly, so containsUri skips uris already taken from the open
            // files or from a later close.
            for (recentFile in recentFiles.reversed()) {
                if (recentFile.uri != activeFileUri && !containsUri(files, recentFile.uri)) {
                    files.add(recentFile)
                }
                if (files.size >= MAX_NUM_FILES) break
            }
        }

        // An empty result is reported as null, which RecentFilesSkill turns into a null response.
        if (files.isEmpty()) {
            return null
        } else {
            return files
        }
    }

    private fun initOpenFiles() {
        val allProjects = projectService.getAllProjects()
        for (project in allProjects) {
            // Files open at seeding time use their modification time as both opened and active
            // time, rather than the time of construction.
            val openFiles = project.getAllOpenFiles().map { toOpenFile(it, it.getModifiedAt()) }
            for (file in openFiles) {
                addFile(getOpenFiles(project), file)
            }
        }
    }

    private fun initFileListeners() {
        val allProjects = projectService.getAllProjects()
        for (project in allProjects) addFileListener(project)

        projectService.onProjectOpened { project -> addFileListener(project) }
        // When an event later arrives for a closed project, getOpenFiles and getRecentFiles
        // recreate its empty entries on demand.
        projectService.onProjectClosed { project ->
            projectOpenFiles.remove(project)
            projectRecentFiles.remove(project)
        }
    }

    private fun getOpenFiles(project: Project): MutableMap<String, RecentFile> {
        return projectOpenFiles.getOrPut(project) { RecentFileMap() }
    }

    private fun getRecentFiles(project: Project): ArrayDeque<RecentFile> {
        return projectRecentFiles.getOrPut(project) { ArrayDeque<RecentFile>() }
    }

    private fun addFileListener(project: Project) {
        project.addFileListener(
            object : FileListener {
                override fun fileOpened(file: EditorFile) {
                    // An open event for a uri that is already tracked replaces its record, which
                    // resets openedAt and activeAt to now.
                    addFile(getOpenFiles(project), toOpenFile(file))
                }

                override fun fileClosed(file: EditorFile) {
                    // Only files tracked as open move into the deque. A close event for an
                    // untracked uri changes nothing.
                    val closedFile = removeFile(getOpenFiles(project), file.uri)
                    if (closedFile != null) {
                        closedFile.type = RecentFileType.RECENT
                        // activeAt becomes the close time, so the deque stays ordered by activeAt
                        // from front to back.
                        closedFile.activeAt = timestampService.getNow()
                        getRecentFiles(project).addLast(closedFile)
                        // Cap the recent files at MAX_NUM_FILES, dropping the oldest
                        while (getRecentFiles(project).size > MAX_NUM_FILES) {
                            getRecentFiles(project).removeFirst()
                        }
                    }
                }

                override fun fileSelected(file: EditorFile) {
                    val previouslyOpenedFile = getFile(getOpenFiles(project), file.uri)
                    if (previouslyOpenedFile != null) {
                        // Previously opened file was selected, update last active time
                        previouslyOpenedFile.activeAt = timestampService.getNow()
                    } else {
                        // Unopened file was selected, keep track of it as an opened file
                        addFile(getOpenFiles(project), toOpenFile(file))
                    }
                }
            },
        )
    }

    private fun addFile(map: MutableMap<String, RecentFile>, file: RecentFile) {
        map[file.uri] = file
    }

    private fun getFile(map: MutableMap<String, RecentFile>, uri: String): RecentFile? {
        return map.get(uri)
    }

    private fun removeFile(map: MutableMap<String, RecentFile>, uri: String): RecentFile? {
        return map.remove(uri)
    }

    /**
     * modifiedAt defaults to now, which is how files opened or selected through listener events
     * get their timestamps.
     */
    private fun toOpenFile(file: EditorFile, modifiedAt: Instant? = null): RecentFile {
        val last = modifiedAt ?: timestampService.getNow()
        val openFile =
            RecentFile(
                uri = file.uri,
                type = RecentFileType.OPEN,
                openedAt = last,
                activeAt = last,
                visibleRange = file.getInitialVisibleRange()?.toFileVisibleRange(),
            )

        // Ranges ending on line 0, or whose start is not before their end, are ignored and the last
        // accepted range is kept. Each call registers another listener on the file.
        file.addVisibleRangeListener { range ->
            if (range.end.line == 0 || range.start.line >= range.end.line) return@addVisibleRangeListener
            openFile.visibleRange = range.toFileVisibleRange()
        }
        return openFile
    }

    // Return true if list contains a file with the provided uri
    private fun containsUri(list: List<RecentFile>, uri: String?): Boolean {
        if (uri == null) return false
        return list.any { file -> file.uri == uri }
    }

    /**
     * Copies the editor's zero-based line and column unchanged into the record's line and
     * character.
     */
    private fun LogicalPositionRange.toFileVisibleRange(): FileVisibleRange =
        FileVisibleRange(start = this.start.toFilePosition(), end = this.end.toFilePosition())

    private fun LogicalPosition.toFilePosition(): FilePosition =
        FilePosition(line = this.line, character = this.column)
}
