/*
 * Turns Steps message content into a StepPanelComponent and keeps it in sync by pushing each new
 * step list from the content's change listener into the panel.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.message.StepPanelComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Component

class StepsRenderer : MessageContentRenderer<MessageContent.Steps> {
    override fun getContentType(): Class<MessageContent.Steps> = MessageContent.Steps::class.java

    override fun render(content: MessageContent.Steps, parentDisposable: Disposable): Component {
        val stepsPanel = StepPanelComponent(content.steps.toMutableList())
        var target: StepPanelComponent? = stepsPanel
        Disposer.register(parentDisposable) { target = null }

        // Null step lists are ignored, leaving the panel showing the previous steps.
        content.addStepsChangeListener { _, newSteps ->
            newSteps?.let {
                target?.updateSteps(it)
            }
        }

        return stepsPanel
    }
}
