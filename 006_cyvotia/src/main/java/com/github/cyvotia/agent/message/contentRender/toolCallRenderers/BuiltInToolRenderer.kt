/*
 * Decides whether a built-in tool call has details to expand, and builds those details as one text
 * area. It also adds a suffix for failed or cancelled calls. hasExpandableContent and
 * createDetailsContent check the same sources: a meaningful error, then expandableContent on
 * failure, then non-blank result text from the base class.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.chat.conversation.agent.rpc.message.ToolCallResultData
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * Renderer for built-in tool calls
 */
class BuiltInToolRenderer(
    project: Project,
    status: ToolCallStatus,
    error: String?,
    results: List<ToolCallResultData>?,
    private val expandableContent: String?
) : BaseToolContentRenderer(project, status, error, results) {
    override fun hasExpandableContent(): Boolean {
        // On ERROR any one of the three sources is enough to expand. SUCCESS needs result text,
        // and every other status, CANCELLED included, never expands.
        when (status) {
            ToolCallStatus.ERROR -> {
                return ToolCallUtils.isErrorMeaningful(error) ||
                    !expandableContent.isNullOrBlank() ||
                    hasResultContent()
            }
            ToolCallStatus.SUCCESS -> {
                return hasResultContent()
            }
            else -> return false
        }
    }

    override fun createDetailsContent(): JPanel {
        val panel = JPanel(BorderLayout())
        panel.isOpaque = false

        // The first matching branch wins. For example, ERROR with error "timeout" yields "Error:
        // timeout" even when expandableContent or results also hold text.
        val contentText = when {
            status == ToolCallStatus.ERROR && ToolCallUtils.isErrorMeaningful(error) -> "Error: $error"
            status == ToolCallStatus.ERROR && !expandableContent.isNullOrBlank() -> "Error: $expandableContent"
            hasResultContent() -> when (status) {
                ToolCallStatus.ERROR -> {
                    "Error: ${extractResultText()}"
                }
                else -> extractResultText()
            }
            else -> null
        }

        // A null or blank text leaves the returned panel empty.
        if (!contentText.isNullOrBlank()) {
            val contentPanel = ToolContentComponents.createTextArea(contentText)
            panel.add(contentPanel, BorderLayout.CENTER)
        }

        return panel
    }

    override fun getStatusSuffix(): String {
        return when (status) {
            ToolCallStatus.ERROR -> " - failed"
            ToolCallStatus.CANCELLED -> " - cancelled"
            else -> ""
        }
    }
}
