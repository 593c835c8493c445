/*
 * Holds one tool call's file path, before and after text and line counts; hasDiff is true when
 * either count is positive.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

/**
 * Data class representing a diff snapshot for a single tool call
 */
data class ToolCallDiffSnapshot(
    val filePath: String,
    val originalContent: String,
    val updatedContent: String,
    val addedLines: Int,
    val deletedLines: Int
) {
    fun hasDiff(): Boolean = addedLines > 0 || deletedLines > 0
}
