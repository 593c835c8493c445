/*
 * Renders HTML message content by passing its HTML supplier and the renderer's locale to a content
 * component.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent.Html
import com.github.cyvotia.chat.message.HtmlContentComponent
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.intellij.openapi.Disposable
import java.awt.Component
import java.util.Locale

class HtmlRenderer(
    private val locale: Locale = CopilotChatLocale.getLocaleByDisplayLanguage(CopilotApplicationSettings.settings().chatNaturalLanguage)
) : MessageContentRenderer<Html> {
    override fun getContentType() = Html::class.java

    /**
     * The locale is fixed per renderer instance, read from the chat language setting at
     * construction, not per rendered message.
     */
    override fun render(content: Html, parentDisposable: Disposable): Component =
        HtmlContentComponent(content.htmlSupplier, locale = locale)
}
