/*
 * Contract for turning one kind of MessageContent into a Swing component, with isApplicable
 * matching content to its renderer.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.intellij.openapi.Disposable
import java.awt.Component

interface MessageContentRenderer<T : MessageContent> {
    fun getContentType(): Class<T>

    fun render(content: T, parentDisposable: Disposable): Component?

    fun isApplicable(content: MessageContent): Boolean {
        // This is an exact class match, so content of a subclass of contentType is not accepted.
        return content.javaClass == getContentType()
    }
}
