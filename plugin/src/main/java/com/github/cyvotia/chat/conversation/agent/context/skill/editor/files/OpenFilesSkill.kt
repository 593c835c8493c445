/*
 * Turns the editor's open files, as reported by OpenFilesService, into an OpenFilesResponse for
 * the open-files conversation skill. Each file keeps its URI, gets its opened and active instants
 * as UTC strings, and gets its visible range only when one exists.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill
import java.time.Instant
import java.time.format.DateTimeFormatter

class OpenFilesSkill(
    private val openFilesService: OpenFilesService = OpenFilesService(),
) : ConversationSkill {
    companion object {
        const val ID = "open-files"
    }

    override val id = ID

    override fun resolveSkill(): OpenFilesResponse? {
        // A null result from the service gives no response, while an empty list still gives a
        // response with no files.
        val openFiles = openFilesService.openFiles ?: return null
        return openFiles.toResponse()
    }

    private fun List<OpenFile>.toResponse(): OpenFilesResponse {
        val files = this.map { it.toFile() }
        return OpenFilesResponse(files)
    }

    private fun OpenFile.toFile(): File {
        return File(
            uri = this.uri,
            openedAt = this.openedAt.toUtcString(),
            activeAt = this.activeAt.toUtcString(),
            visibleRange = this.visibleRange?.toVisibleRange(),
        )
    }

    private fun Instant.toUtcString(): String {
        // ISO_INSTANT always formats in UTC and ends the text with Z.
        return DateTimeFormatter.ISO_INSTANT.format(this)
    }

    /**
     * Line and character numbers are copied unchanged, so any zero- or one-based counting stays as
     * the service reports it.
     */
    private fun FileVisibleRange.toVisibleRange(): VisibleRange {
        return VisibleRange(
            start = Position(this.start.line, this.start.character),
            end = Position(this.end.line, this.end.character),
        )
    }
}
