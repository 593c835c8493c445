/*
 * Renders markdown message content into a MarkdownPanel and keeps that panel in step with later
 * content changes. Unless a locale is passed in, it is resolved once at construction from the chat
 * natural-language setting.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.Component
import java.util.Locale

open class MarkdownRenderer(
    val project: Project,
    private val locale: Locale = CopilotChatLocale.getLocaleByDisplayLanguage(
        CopilotApplicationSettings.settings().chatNaturalLanguage
    )
) : MessageContentRenderer<MessageContent.Markdown> {
    override fun getContentType(): Class<MessageContent.Markdown> = MessageContent.Markdown::class.java

    override fun render(content: MessageContent.Markdown, parentDisposable: Disposable): Component {
        val (text, annotations) = content.data
        val contentComponent = MarkdownPanel(project, text, annotations, locale, parentDisposable)
        // Each data change re-sends text and annotations to the panel's update; a null new value
        // is ignored.
        content.addDataChangeListener { _, newMarkdownData ->
            newMarkdownData?.let {
                val (text, annotations) = it
                contentComponent.update(text, annotations)
            }
        }

        return contentComponent
    }
}
