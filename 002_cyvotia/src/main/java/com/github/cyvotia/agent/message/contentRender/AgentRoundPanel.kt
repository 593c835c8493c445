/*
 * Builds the Swing panel for one agent round, with a Markdown reply pane on top and a vertical
 * stack of tool-call panels beneath it. The constructor lays out both children and renders the
 * first set of calls. Each later update keeps the same reply pane but rebuilds the whole stack
 * from the list it is given.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.markdown.MarkdownPane
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentToolCall
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel

/**
 * Self-rendering widget for a single agent round (iteration) within a turn.
 *
 * Shows the reply text on top (hidden while empty) and the round's tool calls below it.
 *
 * Supports incremental updates: [update] replaces both children.
 */
internal class AgentRoundPanel(
    private val project: Project,
    reply: String,
    toolCalls: List<AgentToolCall> = emptyList(),
) : JPanel() {

    private val replyPanel = MarkdownPane(project, reply, emptyList()).apply {
        isVisible = reply.isNotEmpty()
        border = BorderFactory.createEmptyBorder(0, 12, 8, 12)
    }

    private val toolCallsPanel = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }

    init {
        layout = BorderLayout()
        isOpaque = false
        border = Style.Borders.AgentRoundPanelBorder
        add(replyPanel, BorderLayout.NORTH)
        add(toolCallsPanel, BorderLayout.CENTER)
        // Field initializers run before this block, so toolCallsPanel already exists when the
        // initial calls are rendered into it.
        renderToolCalls(toolCalls)
    }

    /**
     * Update existing round with new data. The reply pane is reused, tool call panels are rebuilt.
     */
    fun update(reply: String, toolCalls: List<AgentToolCall>) {
        replyPanel.update(reply, emptyList())
        // Visibility is recomputed on every update, so a reply that goes back to empty hides the
        // pane again.
        replyPanel.isVisible = reply.isNotEmpty()
        renderToolCalls(toolCalls)
    }


    private fun renderToolCalls(toolCalls: List<AgentToolCall>) {
        // Every call clears all earlier panels first, so the stack always mirrors exactly the
        // latest list; an empty list leaves the area blank.
        toolCallsPanel.removeAll()
        for (tc in toolCalls) {
            // Any status other than the three listed values, including null or an unfamiliar
            // string, gets the running icon.
            val icon = when (tc.status) {
                "completed" -> AgentToolCallPanel.completedIcon()
                "error" -> AgentToolCallPanel.errorIcon()
                "cancelled" -> AgentToolCallPanel.cancelledIcon()
                else -> AgentToolCallPanel.runningIcon()
            }

            val isMcpTool = tc.toolType == "mcp"
            val hasResults = tc.result?.isNotEmpty() == true
            val hasInput = McpToolCallUtils.isInputMeaningful(tc.input, tc.inputMessage)
            val hasError = McpToolCallUtils.isErrorMeaningful(tc.error)
            // The richer panel is used only when an "mcp" call has something to show; for example,
            // an mcp call with a null result, no meaningful input and no meaningful error falls
            // back to the plain AgentToolCallPanel.
            val shouldUseMcpPanel = isMcpTool && (hasResults || hasInput || hasError)

            val panel: JPanel = if (shouldUseMcpPanel) {
                McpToolCallPanel(project, tc.name, icon, tc.progressMessage,
                    inputJson = tc.input, inputMessage = tc.inputMessage,
                    resultText = tc.result, errorText = tc.error)
            } else {
                AgentToolCallPanel(project, tc.name, icon, tc.progressMessage)
            }
            toolCallsPanel.add(panel)
        }
        // Children were swapped on a panel that may already be laid out, so layout and painting
        // are requested explicitly.
        toolCallsPanel.revalidate()
        toolCallsPanel.repaint()
    }
}
