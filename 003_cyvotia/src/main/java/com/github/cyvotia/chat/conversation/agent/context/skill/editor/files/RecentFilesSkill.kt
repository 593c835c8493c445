/*
 * Exposes the recent files as the conversation skill with id "recent-files". resolveSkill asks the
 * service for the current project's files and converts each record into the response shape. The
 * service's order is kept, and a null list from the service gives a null response.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill
import java.time.Instant
import java.time.format.DateTimeFormatter

class RecentFilesSkill(private val recentFilesService: RecentFilesService = RecentFilesService()) :
    ConversationSkill {

    override val id: String = ID

    override fun resolveSkill(): RecentFilesResponse? {
        val recentFiles = recentFilesService.getRecentFiles()
        return recentFiles?.let { toResponse(it) }
    }

    private fun toResponse(recentFiles: List<RecentFile>): RecentFilesResponse =
        RecentFilesResponse(files = recentFiles.map { it.toFile() })

    private fun RecentFile.toFile(): File =
        File(
            uri = this.uri,
            openedAt = this.openedAt.toUtcString(),
            lastUsedAt = this.activeAt.toUtcString(),
            visibleRange = this.visibleRange?.toVisibleRange(),
        )

    /**
     * ISO_INSTANT always formats in UTC with a trailing Z, so no time zone has to be supplied.
     */
    private fun Instant.toUtcString(): String {
        return DateTimeFormatter.ISO_INSTANT.format(this)
    }

    private fun FileVisibleRange.toVisibleRange(): VisibleRange =
        VisibleRange(start = this.start.toPosition(), end = this.end.toPosition())

    private fun FilePosition.toPosition(): Position =
        Position(line = this.line, character = this.character)

    companion object {
        const val ID = "recent-files"
    }
}
