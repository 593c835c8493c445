/*
 * Renders one agent reply round as a Swing panel, with a markdown reply on top and one sub-panel
 * per tool call below it. The tool call panels are rebuilt from scratch every time update is
 * called during streaming. Each call is routed by name and type: run_in_terminal gets a terminal
 * renderer, and file tools get a file panel with a status message, expandable error text and an
 * optional diff snapshot. All other calls go to an MCP or built-in panel. The diff manager is kept
 * across rebuilds and keyed by tool call id, so content captured while a call is RUNNING is still
 * there when a later update reports SUCCESS.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.contentRender.toolCallRenderers.RunInTerminalRenderer
import com.github.cyvotia.agent.message.contentRender.toolCallRenderers.RunInTerminalStatus
import com.github.cyvotia.agent.message.contentRender.toolCallRenderers.ToolCallDiffManager
import com.github.cyvotia.agent.message.contentRender.toolCallRenderers.ToolCallDiffSnapshot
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

/**
 * Agent 模式下的单轮消息渲染面板
 *
 * 结构：
 * ┌─────────────────────────────────────┐
 * │ Reply Section (Markdown)            │
 * ├─────────────────────────────────────┤
 * │ Tool Calls Section (ToolCallPanel)  │
 * └─────────────────────────────────────┘
 */
class AgentRoundPanel(
    private val project: Project,
    reply: String,
    toolCalls: List<AgentToolCall> = emptyList()
) : JPanel(), Disposable {

    /**
     * Created once and updated in place, and hidden whenever the reply text is empty so an empty
     * markdown area takes no space.
     */
    private val replyPanel: MarkdownPane
    /**
     * Vertical stack of per-call panels whose children are replaced wholesale on every render.
     */
    private val toolCallsPanel: JPanel
    /**
     * Outlives individual renders, which lets the before-content captured in a RUNNING render feed
     * the SUCCESS render of the same call id.
     */
    private val diffManager: ToolCallDiffManager

    init {
        replyPanel = MarkdownPane(project, reply, emptyList()).apply {
            isVisible = reply.isNotEmpty()
            border = BorderFactory.createEmptyBorder(0, 12, 8, 12)
        }

        toolCallsPanel = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }

        diffManager = ToolCallDiffManager(project)

        // Under the project, this panel is disposed when the project is, even if nothing disposes
        // it directly, and diffManager is then disposed as this panel's child.
        Disposer.register(project, this)
        Disposer.register(this, diffManager)

        layout = BorderLayout()
        isOpaque = false
        border = Style.Borders.AgentRoundPanelBorder

        add(replyPanel, BorderLayout.NORTH)
        add(toolCallsPanel, BorderLayout.CENTER)

        // Runs after the layout setup, so the initial tool calls land in a container that is
        // already attached.
        renderToolCalls(toolCalls)
    }

    /**
     * 流式更新回复内容
     */
    fun update(reply: String, toolCalls: List<AgentToolCall>) {
        // Receives the whole current reply rather than a delta, and visibility is recomputed so a
        // reply that becomes non-empty mid-stream appears.
        replyPanel.update(reply, emptyList())
        replyPanel.isVisible = reply.isNotEmpty()
        renderToolCalls(toolCalls)
    }

    /**
     * 渲染工具调用
     */
    private fun renderToolCalls(toolCalls: List<com.github.cyvotia.chat.conversation.agent.rpc.message.AgentToolCall>) {
        // Every call rebuilds all tool call panels, so any per-call state that must survive
        // between streaming updates has to live in diffManager, not in the panels.
        toolCallsPanel.removeAll()

        for (toolCall in toolCalls) {
            val panel = createToolCallPanel(toolCall)
            toolCallsPanel.add(panel)
        }

        // In Swing, removeAll and add do not lay the container out again, so revalidate and
        // repaint are needed for the new children to show.
        toolCallsPanel.revalidate()
        toolCallsPanel.repaint()
    }

    /**
     * 根据工具调用类型创建对应的面板
     */
    private fun createToolCallPanel(toolCall: AgentToolCall): JPanel {
        // The four statuses are matched exhaustively in the when blocks below.
        val status = ToolCallStatus.fromString(toolCall.status)

        // 使用专用的 RunInTerminalRenderer
        if (toolCall.name == "run_in_terminal") {
            return createRunInTerminalPanel(toolCall, status)
        }

        // 检查是否为文件工具
        if (ToolCallPanel.isFileTool(toolCall.name)) {
            // A missing input or key gives an empty path, which later skips diff handling through
            // the isNotBlank check.
            val filePath = (toolCall.input?.get("filePath")?.toString()) ?: ""
            val explanation = (toolCall.input?.get("explanation")?.toString())

            // 提取文件操作结果内容
            val resultContent = ToolCallUtils.extractResultContent(toolCall.result)

            // Names are tested with contains, create_file first and then read_file, and any other
            // file tool gets the edit wording.
            val statusMessage = when {
                toolCall.name.contains("create_file") -> when (status) {
                    ToolCallStatus.RUNNING -> "Creating..."
                    ToolCallStatus.SUCCESS -> "Created successfully."
                    ToolCallStatus.ERROR -> "Created failed."
                    ToolCallStatus.CANCELLED -> "Created cancelled."
                }

                toolCall.name.contains("read_file") -> when (status) {
                    ToolCallStatus.RUNNING -> "Reading..."
                    ToolCallStatus.SUCCESS -> "Read successfully."
                    ToolCallStatus.ERROR -> "Read failed."
                    ToolCallStatus.CANCELLED -> "Read cancelled."
                }

                else -> when (status) {
                    ToolCallStatus.RUNNING -> "Editing..."
                    ToolCallStatus.SUCCESS -> "Edited successfully."
                    ToolCallStatus.ERROR -> "Edited failed."
                    ToolCallStatus.CANCELLED -> "Edited cancelled."
                }
            }

            // 确定展开区内容：优先使用 toolCall.error，如果没有则使用 result 内容
            val expandableContent = when {
                // A meaningful error wins. Otherwise result text is shown only for ERROR status
                // and only if non-blank, so a successful call has no expandable area.
                ToolCallUtils.isErrorMeaningful(toolCall.error) -> toolCall.error
                status == ToolCallStatus.ERROR -> resultContent?.takeIf { it.isNotBlank() }
                else -> null
            }

            // 捕获/获取 Diff 快照：仅对 edit 工具在进行态获取/捕获 before，成功后捕获 after
            var snapshot: ToolCallDiffSnapshot? = null
            // Diff handling needs both an edit tool and a non-blank path, and all other calls keep
            // a null snapshot.
            if (ToolCallPanel.isEditTool(toolCall.name) && filePath.isNotBlank()) {
                when (status) {
                    ToolCallStatus.RUNNING -> {
                        // 非新建文件：捕获修改前内容
                        if (!toolCall.name.contains("create_file")) {
                            // The guard keeps the first capture, so repeated RUNNING renders of
                            // the same id do not replace the content read first.
                            if (!diffManager.hasBeforeContent(toolCall.id)) {
                                diffManager.captureBeforeContent(toolCall.id, filePath)
                            }
                        }
                        // 修改过程时不渲染 diff
                        snapshot = null
                    }
                    ToolCallStatus.SUCCESS -> {
                        // 新建文件：原始内容视为空串
                        if (toolCall.name.contains("create_file") && !diffManager.hasBeforeContent(toolCall.id)) {
                            // create_file gets no RUNNING capture, so an empty before-content is
                            // stored here and the diff compares against an empty original.
                            diffManager.setBeforeContent(toolCall.id, "")
                        }

                        // 从 input 中获取新内容
                        val newContent = (toolCall.input?.get("content")?.toString())
                            ?: (toolCall.input?.get("code")?.toString())
                            ?: (toolCall.input?.get("newString")?.toString())

                        // A stored snapshot is reused on later renders. Only the first SUCCESS
                        // render builds one, taking the new content from the input's content key,
                        // else code, else newString, which may leave it null.
                        snapshot = diffManager.getSnapshot(toolCall.id)
                            ?: diffManager.captureAndSaveSnapshot(
                                toolCall.id,
                                filePath,
                                newContent,
                                toolCall.name
                            )
                    }
                    else -> {
                        // ERROR and CANCELLED calls show no diff.
                        snapshot = null
                    }
                }
            }

            return ToolCallPanel.forFileTool(
                project,
                toolCall.name,
                filePath,
                status,
                toolCall.error,
                statusMessage,
                expandableContent,
                snapshot
            )
        }

        // 检查是否为 MCP 工具
        val isMcpTool = toolCall.toolType == "mcp"

        // A toolType of exactly "mcp" picks the MCP panel, which also receives inputMessage, and
        // every other type falls back to the built-in panel.
        return if (isMcpTool) {
            ToolCallPanel.forMcpTool(
                project,
                toolCall.name,
                status,
                toolCall.progressMessage,
                toolCall.error,
                toolCall.result,
                toolCall.input,
                toolCall.inputMessage
            )
        } else {
            ToolCallPanel.forBuiltInTool(
                project,
                toolCall.name,
                status,
                toolCall.progressMessage,
                toolCall.error,
                toolCall.result,
                toolCall.input
            )
        }
    }

    /**
     * 创建 run_in_terminal 面板
     */
    private fun createRunInTerminalPanel(toolCall: AgentToolCall, status: ToolCallStatus): JPanel {
        // A missing command or explanation becomes an empty string. isBackground is false unless
        // the input holds an actual Boolean, so the string "true" would not count.
        val command = (toolCall.input?.get("command")?.toString()) ?: ""
        val explanation = (toolCall.input?.get("explanation")?.toString()) ?: ""
        val isBackground = (toolCall.input?.get("isBackground") as? Boolean) ?: false

        // The terminal renderer has its own status type, and ERROR maps to its FAILED.
        val runInTerminalStatus = when (status) {
            ToolCallStatus.RUNNING -> RunInTerminalStatus.RUNNING
            ToolCallStatus.SUCCESS -> RunInTerminalStatus.SUCCESS
            ToolCallStatus.ERROR -> RunInTerminalStatus.FAILED
            ToolCallStatus.CANCELLED -> RunInTerminalStatus.CANCELLED
        }

        return RunInTerminalRenderer(
            project,
            command,
            explanation,
            isBackground,
            runInTerminalStatus
        )
    }

    /**
     * Left empty because diffManager is registered as a Disposer child of this panel and is
     * released along with it.
     */
    override fun dispose() {
        // diffManager 通过 Disposer.register 自动管理
    }
}
