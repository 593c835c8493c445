package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * Skill that provides information about recently opened files in the current project.
 *
 * Queries the [RecentFilesService] to retrieve a list of currently open and recently closed files,
 * along with metadata such as when files were opened, their last activity time, and their visible range.
 *
 */
class RecentFilesSkill(private val recentFilesService: RecentFilesService = RecentFilesService()) : ConversationSkill {
    companion object {
        const val ID = "recent-files"
    }

    /**
     * Skill identifier: "recent-files".
     */
    override val id: String = ID

    /**
     * Resolves the recent files skill to a [RecentFilesResponse].
     *
     * Retrieves the list of recently opened files from the service and converts them to response format,
     * or null if no files are available.
     *
     * @return A [RecentFilesResponse], or null if no recent files are found.
     */
    override fun resolveSkill(): RecentFilesResponse? {
        // A null result means no recent files, and the skill then returns null rather than an
        // empty response.
        val recentFiles = recentFilesService.getRecentFiles()
        return recentFiles?.let { toResponse(recentFiles) }
    }

    /**
     * Converts a list of [RecentFile] objects to a [RecentFilesResponse].
     *
     * @param recentFiles List of recent file objects to convert.
     * @return [RecentFilesResponse] containing all recent files.
     */
    private fun toResponse(recentFiles: List<RecentFile>): RecentFilesResponse {
        // Keeps the order from the service: open files first, then closed files.
        return RecentFilesResponse(recentFiles.map { recentFile -> toFile(recentFile) })
    }

    /**
     * Converts a [RecentFile] object to a [File] response object.
     *
     * Formats timestamps as UTC ISO strings and converts the visible range if present.
     *
     * @param recentFile The recent file to convert.
     * @return The converted [File] object.
     */
    private fun toFile(recentFile: RecentFile): File {
        // visibleRange stays null when no range was recorded for the file.
        return File(recentFile.uri,
            toUtcString(recentFile.openedAt), toUtcString(recentFile.activeAt),
            recentFile.visibleRange?.let { toVisibleRange(it) })
    }

    /**
     * Converts an [Instant] to a UTC ISO string format.
     *
     * @param instant The instant to convert.
     * @return ISO formatted datetime string in UTC timezone.
     */
    private fun toUtcString(instant: Instant): String {
        // ISO_INSTANT always prints UTC with a trailing Z and shows fractional seconds only when
        // they are non-zero.
        return DateTimeFormatter.ISO_INSTANT.format(instant)
    }

    /**
     * Converts a [FileVisibleRange] object to a [VisibleRange] response object.
     *
     * @param visibleRange The visible range to convert.
     * @return The converted [VisibleRange] object.
     */
    private fun toVisibleRange(visibleRange: FileVisibleRange): VisibleRange {
        // character comes from FilePosition.character, which holds the editor's column.
        return VisibleRange(
            Position(visibleRange.start.line, visibleRange.start.character),
            Position(visibleRange.end.line, visibleRange.end.character)
        )
    }
}
