package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import java.time.Instant

/**
 * Mutable includes basic information about the recent file, including type, uri, openedAt, activeAt timestamps.
 *
 * @property type The type of the file.
 * @property uri The unique resource identifier (URI) of the file.
 * @property openedAt The timestamp when the file was opened.
 * @property activeAt The timestamp when the file was last active.
 * @property visibleRange The visible range of lines in the file.
 */
data class RecentFile(
    var type: RecentFileType,
    val uri: String,
    val openedAt: Instant,
    var activeAt: Instant,
    var visibleRange: FileVisibleRange? = null,
)
