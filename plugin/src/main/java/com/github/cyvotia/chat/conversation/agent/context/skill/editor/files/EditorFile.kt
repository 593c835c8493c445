package com.github.cyvotia.chat.conversation.agent.context.skill.editor.files

import com.github.cyvotia.platform.utils.LogicalPositionRange

import java.time.Instant

/**
 * Interface representing an editor file in the workspace.
 * This abstraction provides access to file metadata and visible range information
 * without exposing platform-specific details.
 */
interface EditorFile {
    val uri: String
    /**
     * The platform implementation falls back to Instant.EPOCH when the file timestamp cannot be
     * converted.
     */
    val modifiedAt: Instant

    /**
     * The visible range in the file's editor, captured when this file was created.
     */
    val initialVisibleRange: LogicalPositionRange?

    /**
     * Adds a listener for visible range changes.
     */
    fun addVisibleRangeListener(listener: (LogicalPositionRange) -> Unit)
}
