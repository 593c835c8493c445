/*
 * Adapts list_dir and grep_search results to the base tool renderer. getItems splits the result
 * text into lines. Those lines give the count in the status suffix and, when details open, feed
 * the matching ReferenceStyleListPanel factory. Details count as expandable only on success with
 * at least one item, and the chevron then replaces the status icon.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.chat.conversation.agent.rpc.message.ToolCallResultData
import com.intellij.openapi.project.Project

import javax.swing.JPanel

/**
 * Unified renderer for tools that use reference-style rendering (list_dir, grep_search).
 */
class ReferenceStyleRenderer(
    project: Project,
    status: ToolCallStatus,
    error: String?,
    results: List<ToolCallResultData>?,
    private val input: Map<String, Any?>?,
    private val type: Type,
) : BaseToolContentRenderer(project, status, error, results) {

    enum class Type {
        LIST_DIR, GREP_SEARCH
    }

    override fun hasExpandableContent(): Boolean =
        (status == ToolCallStatus.SUCCESS) && getItems().isNotEmpty()

    override fun createDetailsContent(): JPanel {
        return when (type) {
            Type.LIST_DIR -> {
                // Uses the tool's "path" argument as the base directory when it is a String;
                // otherwise entries are resolved without a base.
                val basePath = input?.get("path") as? String
                ReferenceStyleListPanel.fromDirectoryListing(project, getItems(), basePath)
            }

            Type.GREP_SEARCH -> {
                ReferenceStyleListPanel.fromGrepSearchResults(project, getItems())
            }
        }
    }

    override fun usesReferenceStyleRendering(): Boolean = true

    override fun usesChevronAsStatusIcon(): Boolean = hasExpandableContent()

    override fun getStatusSuffix(): String {
        if (status != ToolCallStatus.SUCCESS) return ""
        val count = getItems().size
        return when (type) {
            // Pluralises by count: 1 gives " - 1 item", while 0 or 3 give " - 0 items" and " - 3
            // items".
            Type.LIST_DIR -> " - $count item${if (count != 1) "s" else ""}"
            Type.GREP_SEARCH -> " - $count match${if (count != 1) "es" else ""}"
        }
    }

    /**
     * Re-parses the result text on every call and returns an empty list when there is no text.
     */
    private fun getItems(): List<String> {
        val text = extractResultText() ?: return emptyList()
        return when (type) {
            // Drops blank lines and the "Folder is empty" marker (trimmed, case-insensitive), so
            // an empty folder yields zero items and no expandable content.
            Type.LIST_DIR ->
                text.split("\n").filter { it.isNotBlank() && !it.trim().equals("Folder is empty", true) }

            Type.GREP_SEARCH -> {
                // A header line plus three match lines gives three items.
                val lines = text.split("\n").filter { it.isNotBlank() }
                // First line is a header; skip it
                if (lines.isNotEmpty()) lines.drop(1) else lines
            }
        }
    }
}
