package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.intellij.openapi.Disposable
import java.awt.Component
import javax.swing.JPanel

/**
 * Renderer for Diff information.
 */
internal class DiffRenderer : MessageContentRenderer<MessageContent.Diff> {
    override fun getContentType(): Class<MessageContent.Diff> = MessageContent.Diff::class.java

    override fun render(content: MessageContent.Diff, parentDisposable: Disposable): Component {
        // Expects diffComponent to be a JPanel; any other type fails this cast with
        // ClassCastException.
        return content.diffComponent as JPanel
    }
}
