/*
 * Picks the component for a tool confirmation message. It returns nothing once the user has
 * answered, a RunInTerminalConfirmationPanel for run_in_terminal requests whose input parses, and
 * a ToolConfirmationPanel otherwise. Both panels get an onSubmit that sets content.submitted, so
 * later render calls for the same content return null.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.conversation.agent.tool.RunInTerminalTool.RunInTerminalInput
import com.github.cyvotia.chat.conversation.agent.tool.RunInTerminalTool
import com.github.cyvotia.util.Left
import com.github.cyvotia.util.Right
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.Component

class ToolConfirmationRenderer(val project: Project) : MessageContentRenderer<MessageContent.ToolConfirmation> {
    override fun getContentType(): Class<MessageContent.ToolConfirmation> = MessageContent.ToolConfirmation::class.java

    override fun render(
        content: MessageContent.ToolConfirmation,
        parentDisposable: Disposable
    ): Component? {
        // Returning null here keeps an answered confirmation from reappearing when the message is
        // rendered again.
        if (content.submitted) {
            return null
        }

        // Check if this is a run_in_terminal tool and render the specialized panel
        val specialized = renderForRunInTerminal(project, content, parentDisposable)

        // A null from the specialised path, whether from another tool name or unparsable input,
        // falls through to the generic panel.
        return specialized ?: renderForGeneralToolConfirmation(project, content, parentDisposable)
    }

    private fun renderForRunInTerminal(
        project: Project,
        content: MessageContent.ToolConfirmation,
        parentDisposable: Disposable
    ): Component? {
        if (content.request.name != "run_in_terminal") {
            return null
        }

        // Parse the tool input to get the command through RunInTerminalTool
        val parseResult = RunInTerminalTool.extractParameters(content.request.input)

        // Left means extraction failed; returning null makes render show the generic panel with
        // the raw input instead.
        return when (parseResult) {
            is Left -> null
            is Right -> {
                val runInTerminalInput = parseResult.value
                // Destructuring is positional, so RunInTerminalInput's first three components must
                // be command, explanation and isBackground in that order.
                val (command, explanation, isBackground) = runInTerminalInput

                RunInTerminalConfirmationPanel(
                    project = project,
                    requestIdentifier = content.request.identifier,
                    command = command,
                    explanation = explanation,
                    isBackground = isBackground,
                    parentDisposable = parentDisposable,
                    onSubmit = { panel ->
                        content.submitted = true
                        panel.isVisible = false
                    })
            }
        }
    }

    private fun renderForGeneralToolConfirmation(
        project: Project,
        content: MessageContent.ToolConfirmation,
        parentDisposable: Disposable
    ): Component {
        // No locale is passed here, so ToolConfirmationPanel falls back to its default locale from
        // the application settings.
        return ToolConfirmationPanel(
            project = project,
            request = content.request,
            parentDisposable = parentDisposable,
            onSubmit = { panel ->
                content.submitted = true
                panel.isVisible = false
            })
    }
}
