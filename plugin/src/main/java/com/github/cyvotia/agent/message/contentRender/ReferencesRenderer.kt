/*
 * Renders reference-list message content as a bordered ReferencesPanel and refreshes the panel's
 * contents whenever the message's references change.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.style.Style
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.Component

class ReferencesRenderer(private val project: Project) : MessageContentRenderer<MessageContent.References> {
    override fun getContentType(): Class<MessageContent.References> = MessageContent.References::class.java

    override fun render(content: MessageContent.References, parentDisposable: Disposable): Component {
        val references = content.references

        val contentComponent = ReferencesPanel(project, references)
        contentComponent.border = Style.Borders.ReferencesCollapsiblePanelBorder

        // Changes are pushed into the same panel instead of building a new one; a null new value
        // leaves the panel as it is.
        content.addReferencesChangeListener { _, newReferencesData ->
            newReferencesData?.let { references ->
                contentComponent.updateContent(references)
            }
        }
        return contentComponent
    }
}
