/*
 * Registers for Diff message content and renders it by returning the component the content already
 * holds.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.intellij.openapi.Disposable
import java.awt.Component

/**
 * Renderer for Diff information.
 */
internal class DiffRenderer : MessageContentRenderer<MessageContent.Diff> {
    override fun getContentType(): Class<MessageContent.Diff> = MessageContent.Diff::class.java

    override fun render(content: MessageContent.Diff, parentDisposable: Disposable): Component {
        // Each call hands back the same instance, and Swing lets a component have only one parent.
        return content.diffComponent
    }
}
