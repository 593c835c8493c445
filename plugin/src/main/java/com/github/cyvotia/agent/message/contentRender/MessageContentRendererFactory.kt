/*
 * Keeps one instance of each renderer per project and, for a given content, hands back the first
 * renderer whose isApplicable accepts it.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/**
 * Finds the renderer that draws a kind of message content.
 */
@Service(Service.Level.PROJECT)
class MessageContentRendererFactory(project: Project) {
    /**
     * Order matters: getRenderer takes the first match, so a renderer earlier in this list wins
     * over a later one that accepts the same content.
     */
    private val renderers: List<MessageContentRenderer<out MessageContent>> = listOf(
        MarkdownRenderer(project),
        HtmlRenderer(),
        CancelledRenderer(),
        FilterRenderer(),
        LoadingIndicatorRenderer(),
        AgentRoundRenderer(project),
        StepsRenderer(),
        ToolConfirmationRenderer(project),
        DiffRenderer(),
        ErrorRenderer(project),
        ReferencesRenderer(project),
        UserMessageContextRenderer(project),
        ElicitationRequestRenderer(),
        CodingAgentMessageRenderer(),
    )

    /**
     * The cast is unchecked because the list holds renderers of subtypes, so it is sound only if
     * isApplicable accepts just the renderer's own content type; null comes back when no renderer
     * applies.
     */
    @Suppress("UNCHECKED_CAST")
    fun getRenderer(content: MessageContent): MessageContentRenderer<MessageContent>? =
        renderers.firstOrNull { it.isApplicable(content) } as MessageContentRenderer<MessageContent>?
}
