/*
 * Shows an MCP tool call's arguments and outcome as up to two titled JSON code blocks, Input and
 * Output. Input text comes from inputMessage or the input map. Output text comes from a meaningful
 * error, otherwise from result text. Both pass through tryFormatAsJson, and the raw text is used
 * when that returns null. hasExpandableContent checks the same sources, except that cancelled
 * calls never expand.
 */
package com.github.cyvotia.agent.message.contentRender.toolCallRenderers

import com.github.cyvotia.chat.conversation.agent.rpc.message.ToolCallResultData
import com.intellij.openapi.project.Project
import com.intellij.util.ui.JBUI
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel

/**
 * Renderer for MCP (Model Context Protocol) tool calls
 */
class McpToolRenderer(
    project: Project,
    status: ToolCallStatus,
    error: String?,
    results: List<ToolCallResultData>?,
    private val input: Map<String, Any?>?,
    private val inputMessage: String?
) : BaseToolContentRenderer(project, status, error, results) {

    override fun hasExpandableContent(): Boolean {
        return when (status) {
            // Cancelled calls report nothing to expand even with input or results, although
            // createDetailsContent itself does not check status.
            ToolCallStatus.CANCELLED -> false
            else -> {
                hasMcpInputContent() || hasMcpOutputContent()
            }
        }
    }

    override fun getStatusSuffix(): String {
        return when (status) {
            ToolCallStatus.ERROR -> " - failed"
            ToolCallStatus.CANCELLED -> " - cancelled"
            else -> ""
        }
    }

    override fun createDetailsContent(): JPanel {
        val panel = JPanel()
        panel.isOpaque = false
        // Y_AXIS stacks the Input section above the Output section.
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)

        // Add MCP Input section
        val inputText = getMcpInputText()
        if (inputText.isNotBlank()) {
            val inputBlock = ToolContentComponents.createRoundedCodeBlock(
                project,
                inputText,
                "json"
            )
            // Wrap the code block in a titled section
            val section = ToolContentComponents.createTitledSection("Input", inputBlock)
            panel.add(section)
            // The scaled 8-pixel strut separates the two sections; it is added whenever input is
            // shown, even if the output turns out blank.
            panel.add(Box.createVerticalStrut(JBUI.scale(8)))
        }

        // Add MCP Output section
        val outputText = getMcpOutputText()
        if (outputText.isNotBlank()) {
            val outputBlock = ToolContentComponents.createRoundedCodeBlock(
                project,
                outputText,
                "json"
            )
            val outSection = ToolContentComponents.createTitledSection("Output", outputBlock)
            panel.add(outSection)
        }

        return panel
    }

    /**
     * Check if there's MCP input content
     */
    private fun hasMcpInputContent(): Boolean {
        return ToolCallUtils.isInputMeaningful(input, inputMessage)
    }

    /**
     * Check if there's MCP output content
     */
    private fun hasMcpOutputContent(): Boolean {
        // Counts as output under the same two conditions that getMcpOutputText draws its text
        // from.
        return hasResultContent() || ToolCallUtils.isErrorMeaningful(error)
    }

    /**
     * Get MCP input text, with JSON formatting if possible
     */
    private fun getMcpInputText(): String {
        val rawText = when {
            // A non-blank inputMessage wins unless it is the literal "(empty)". Otherwise map
            // entries become "key: value" lines, so {path=a.txt, line=3} gives "path: a.txt\nline:
            // 3".
            !inputMessage.isNullOrBlank() && inputMessage != "(empty)" -> inputMessage
            !input.isNullOrEmpty() -> input.entries.joinToString("\n") { "${it.key}: ${it.value}" }
            else -> ""
        }
        return ToolCallUtils.tryFormatAsJson(rawText) ?: rawText
    }

    /**
     * Get MCP output text, with JSON formatting if possible
     */
    private fun getMcpOutputText(): String {
        val rawText = when {
            // A meaningful error replaces the result text entirely rather than being shown
            // alongside it.
            ToolCallUtils.isErrorMeaningful(error) -> error!!
            else -> extractResultText() ?: ""
        }
        return ToolCallUtils.tryFormatAsJson(rawText) ?: rawText
    }
}
