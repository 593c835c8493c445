/*
 * Maps a status string to an execution state. Only "completed", "error" and "cancelled" are
 * recognised; any other string, including an empty one, maps to RUNNING.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

/**
 * Status of a tool call execution
 */
enum class ToolCallStatus {
    /** Tool call is currently running */
    RUNNING,

    /** Tool call completed successfully */
    SUCCESS,

    /** Tool call completed with an error */
    ERROR,

    /** Tool call was cancelled */
    CANCELLED;

    companion object {
        /**
         * Parse status from string
         */
        fun fromString(status: String): ToolCallStatus = when (status) {
            "completed" -> SUCCESS
            "error" -> ERROR
            "cancelled" -> CANCELLED
            else -> RUNNING
        }
    }
}
