/*
 * Renders one agent round as a markdown reply above a vertical stack of tool-call panels. The
 * constructor and update both go through renderToolCalls, which clears the stack and rebuilds one
 * panel per call. createToolCallPanel picks the kind of panel by tool name, by the file-tool check
 * and by toolType. File tools get status text, optional expanded error content and a diff snapshot
 * from the project-level ToolCallDiffManager. run_in_terminal maps its status onto the terminal
 * renderer's own enum.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.contentRender.toolCallRenderers.RunInTerminalRenderer
import com.github.cyvotia.agent.message.contentRender.toolCallRenderers.RunInTerminalStatus
import com.github.cyvotia.agent.message.contentRender.toolCallRenderers.ToolCallDiffManager
import com.github.cyvotia.agent.message.contentRender.toolCallRenderers.ToolCallPanel
import com.github.cyvotia.agent.message.contentRender.toolCallRenderers.ToolCallStatus
import com.github.cyvotia.agent.message.contentRender.toolCallRenderers.ToolCallUtils
import com.github.cyvotia.agent.message.markdown.MarkdownPane
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentToolCall
import com.github.cyvotia.style.Style
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer

import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel

class AgentRoundPanel(private val project: Project, reply: String, toolCalls: List<AgentToolCall> = emptyList()) :
    JPanel(), Disposable {

    /**
     * The reply pane starts hidden when the reply is empty, and has 12px of padding on the left
     * and right.
     */
    private val replyPanel: MarkdownPane = MarkdownPane(project, reply, emptyList()).apply {
        isVisible = reply.isNotEmpty()
        border = BorderFactory.createEmptyBorder(0, 12, 0, 12)
    }
    /**
     * It is transparent so the round's background shows through, and it stacks the tool panels top
     * to bottom.
     */
    private val toolCallsPanel: JPanel = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }
    /**
     * Fetched once per panel and used only to look up diff snapshots for successful edit tools.
     */
    private val diffManager = ToolCallDiffManager.getInstance(project)

    init {
        // Ties this panel's lifetime to the project, so it is disposed together with the project.
        Disposer.register(project, this@AgentRoundPanel)

        layout = BorderLayout()
        isOpaque = false
        border = Style.Borders.agentRoundPanelBorder

        add(replyPanel, BorderLayout.NORTH)
        add(toolCallsPanel, BorderLayout.CENTER)

        // The initial list takes the same rebuild path as update.
        renderToolCalls(toolCalls)
    }

    /**
     * 更新 MarkdownPane 内容和工具调用面板
     */
    fun update(reply: String, toolCalls: List<AgentToolCall>) {
        // Visibility is set again on each update, so an empty reply hides the pane even if it was
        // shown before.
        replyPanel.update(reply, emptyList())
        replyPanel.isVisible = reply.isNotEmpty()
        renderToolCalls(toolCalls)
    }

    /**
     * 渲染工具调用面板列表
     */
    private fun renderToolCalls(toolCalls: List<AgentToolCall>) {
        // Each update discards and recreates every tool panel, so no per-panel state carries over
        // between updates.
        toolCallsPanel.removeAll()
        toolCalls.forEach { toolCall ->
            val panel = createToolCallPanel(toolCall)
            toolCallsPanel.add(panel)
        }
        // The children changed, so Swing needs revalidate to redo the layout and repaint to draw
        // the new panels.
        toolCallsPanel.revalidate()
        toolCallsPanel.repaint()
    }

    /**
     * 根据工具调用类型创建对应的面板
     */
    private fun createToolCallPanel(toolCall: AgentToolCall): JPanel {
        // The status is parsed once and shared by every branch; the nested whens cover all four
        // ToolCallStatus values.
        val status = ToolCallStatus.fromString(toolCall.status)

        // Order matters: run_in_terminal is tested first, and the mcp check is reached only for
        // names that fail the file-tool test, so a file tool wins over toolType "mcp".
        return when {
            // run_in_terminal 使用 RunInTerminalRenderer
            toolCall.name == "run_in_terminal" -> {
                createRunInTerminalPanel(toolCall, status)
            }
            // 文件操作工具
            ToolCallPanel.isFileTool(toolCall.name) -> {
                // A missing filePath becomes an empty string, and that later prevents the diff
                // lookup.
                val filePath = toolCall.input?.get("filePath")?.toString() ?: ""
                val explanation = toolCall.input?.get("explanation")?.toString()
                // 从 result 中提取内容
                val resultContent = ToolCallUtils.extractResultContent(toolCall.result)

                // 根据工具类型生成状态文本
                val statusMessage = when {
                    // Names are matched with contains, so any name containing create_file or
                    // read_file matches; every other file tool falls to the editing messages.
                    toolCall.name.contains("create_file") -> when (status) {
                        ToolCallStatus.RUNNING -> "Creating..."
                        ToolCallStatus.SUCCESS -> "Created successfully."
                        ToolCallStatus.ERROR -> "Creating failed."
                        ToolCallStatus.CANCELLED -> "Creating cancelled."
                    }

                    toolCall.name.contains("read_file") -> when (status) {
                        ToolCallStatus.RUNNING -> "Reading..."
                        ToolCallStatus.SUCCESS -> "Read successfully."
                        ToolCallStatus.ERROR -> "Reading failed."
                        ToolCallStatus.CANCELLED -> "Reading cancelled."
                    }

                    else -> when (status) {
                        ToolCallStatus.RUNNING -> "Editing..."
                        ToolCallStatus.SUCCESS -> "Edited successfully."
                        ToolCallStatus.ERROR -> "Editing failed."
                        ToolCallStatus.CANCELLED -> "Editing cancelled."
                    }
                }

                // 优先使用 error，只有在有意义时才使用；否则在 ERROR 状态下使用 result 作为主要内容
                val expandedContent =
                    if (ToolCallUtils.isErrorMeaningful(toolCall.error)) {
                        // An error that isUsable by isErrorMeaningful takes precedence. Otherwise
                        // the result is shown only for ERROR: a failed call with a blank error and
                        // result "not found" expands "not found", while a successful call gets
                        // null.
                        toolCall.error
                    } else if (status == ToolCallStatus.ERROR && !resultContent.isNullOrBlank()) {
                        resultContent  // 没有真正的 error，但 result 有错误信息，展开显示 result
                    } else {
                        null
                    }

                // 获取 diff 数据
                val diffSnapshot = if (ToolCallPanel.isEditTool(toolCall.name) && filePath.isNotBlank()
                    && status == ToolCallStatus.SUCCESS
                ) {
                    // The snapshot is keyed by tool call id and is requested only for an edit tool
                    // with a non-blank path in SUCCESS; every other case passes null.
                    diffManager.getSnapshot(toolCall.id)
                } else {
                    null
                }

                // The raw error is passed alongside expandedContent, so the panel still gets it
                // even when the result was chosen for expansion.
                ToolCallPanel.forFileTool(
                    project = project,
                    toolName = toolCall.name,
                    filePath = filePath,
                    status = status,
                    error = toolCall.error,
                    statusMessage = statusMessage,
                    expandedContent = expandedContent,
                    diffSnapshot = diffSnapshot,
                    toolCallId = toolCall.id
                )
            }
            // MCP 工具
            toolCall.toolType == "mcp" -> {
                // MCP panels receive inputMessage, while the built-in fallback below receives
                // resultDetails instead.
                ToolCallPanel.forMcpTool(
                    project = project,
                    toolName = toolCall.name,
                    status = status,
                    progressMessage = toolCall.progressMessage,
                    error = toolCall.error,
                    result = toolCall.result,
                    input = toolCall.input,
                    inputMessage = toolCall.inputMessage
                )
            }
            // 其他内置工具（支持 resultDetails）
            else -> {
                ToolCallPanel.forBuiltInTool(
                    project = project,
                    toolName = toolCall.name,
                    status = status,
                    progressMessage = toolCall.progressMessage,
                    error = toolCall.error,
                    result = toolCall.result,
                    input = toolCall.input,
                    resultDetails = toolCall.resultDetails
                )
            }
        }
    }

    /**
     * 创建 run_in_terminal 专用面板
     */
    private fun createRunInTerminalPanel(
        toolCall: AgentToolCall,
        status: ToolCallStatus
    ): JPanel {
        // Missing input keys become empty strings, and isBackground is true only when the stored
        // value is an actual Boolean true; a string "true" yields false.
        val command = toolCall.input?.get("command")?.toString() ?: ""
        val explanation = toolCall.input?.get("explanation")?.toString() ?: ""
        val isBackground = toolCall.input?.get("isBackground") as? Boolean ?: false

        // The mapping is one to one, except that ERROR becomes FAILED.
        val runInTerminalStatus = when (status) {
            ToolCallStatus.RUNNING -> RunInTerminalStatus.RUNNING
            ToolCallStatus.SUCCESS -> RunInTerminalStatus.SUCCESS
            ToolCallStatus.ERROR -> RunInTerminalStatus.FAILED
            ToolCallStatus.CANCELLED -> RunInTerminalStatus.CANCELLED
        }

        // 创建 RunInTerminalRenderer
        return RunInTerminalRenderer(
            project = project,
            command = command,
            explanation = explanation,
            isBackground = isBackground,
            status = runInTerminalStatus,
            errorMessage = toolCall.error
        )
    }

    override fun dispose() {

    }
}
