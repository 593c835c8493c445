/*
 * One tracked editor file: its URI, open time, last activation and visible range.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import java.time.Instant

data class OpenFile(
    val uri: String,
    val openedAt: Instant,
    var activeAt: Instant,
    var visibleRange: FileVisibleRange? = null,
)
