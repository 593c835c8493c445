/*
 * Records one editor file by URI; type, activeAt and visibleRange stay mutable for in-place
 * updates.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import java.time.Instant

data class RecentFile(
    var type: RecentFileType,
    val uri: String,
    val openedAt: Instant,
    var activeAt: Instant,
    var visibleRange: FileVisibleRange? = null,
)
