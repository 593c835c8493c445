/*
 * Renders a filter message as a plain notification showing its text; the disposable goes unused
 * and no change listener is attached.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent.Filter
import com.github.cyvotia.chat.message.NotificationComponent
import com.intellij.openapi.Disposable
import java.awt.Component

class FilterRenderer : MessageContentRenderer<Filter> {
    override fun getContentType() = Filter::class.java

    override fun render(content: Filter, parentDisposable: Disposable): Component =
        NotificationComponent(content.message)
}
