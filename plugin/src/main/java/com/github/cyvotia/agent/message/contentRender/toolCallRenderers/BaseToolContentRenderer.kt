package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.chat.conversation.agent.rpc.message.ToolCallResultData
import com.intellij.openapi.project.Project

/**
 * Base implementation for tool content renderers
 * Provides common functionality and delegates to shared utilities
 */
abstract class BaseToolContentRenderer(
    protected val project: Project,
    protected val status: ToolCallStatus,
    protected val error: String?,
    protected val results: List<ToolCallResultData>?
) : ToolContentRenderer {

    /**
     * Extract text content from results
     */

    protected fun extractResultText(): String? {
        return ToolCallUtils.extractResultContent(results)
    }

    /**
     * Check if there's result content to display
     */

    protected fun hasResultContent(): Boolean {
        // Null results, an empty list, and results whose text values are all null or blank all
        // count as having no content.
        return results?.any { !it.textValue.isNullOrBlank() } ?: false
    }
}
