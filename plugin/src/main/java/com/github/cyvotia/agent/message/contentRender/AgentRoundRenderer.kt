/*
 * Turns an agent round message into one panel holding its reply text and tool call details, then
 * keeps that panel current by listening for changes on the message content. The locale comes from
 * the chat language setting and is read once, when the renderer is built.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent.AgentRound
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.Component
import java.util.Locale

/**
 * Renderer for agent round messages that combines reply content and tool calls
 * into a single UI component.
 *
 * The component listens to the content state and updates its UI when the agent round changes.
 */
class AgentRoundRenderer(
    private val project: Project,
    private val locale: Locale = CopilotChatLocale.getLocaleByDisplayLanguage(CopilotApplicationSettings.settings().chatNaturalLanguage)
) : MessageContentRenderer<AgentRound> {

    override fun getContentType(): Class<AgentRound> = AgentRound::class.java

    override fun render(content: AgentRound, parentDisposable: Disposable): Component {
        // Null reply or tool calls become empty values, so the panel always starts from non-null
        // data even before the agent has produced anything.
        val reply = content.agentRound.reply ?: ""
        val toolCallDetails = content.agentRound.toolCalls ?: emptyList()

        val panel = AgentRoundPanel(project, reply, toolCallDetails)

        content.addAgentRoundChangeListener { old, new ->
            if (new != null) {
                // Update if we now have either a reply or tool calls.
                val shouldUpdate = !new.reply.isNullOrBlank() || !new.toolCalls.isNullOrEmpty()
                // A change that clears both reply and tool calls, or sets the round to null,
                // leaves the panel showing its last content.
                if (shouldUpdate) {
                    panel.update(new.reply ?: "", new.toolCalls ?: emptyList())
                }
            }
        }

        return panel
    }
}
