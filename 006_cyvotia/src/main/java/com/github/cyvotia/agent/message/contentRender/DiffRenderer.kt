package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import java.awt.Component
import javax.swing.JPanel

/**
 * Renderer for Diff information.
 */
internal class DiffRenderer : MessageContentRenderer<MessageContent.Diff> {
    override val contentType: Class<MessageContent.Diff>
        get() = MessageContent.Diff::class.java

    override fun render(content: MessageContent.Diff): Component {
        // Expects diffComponent to be a JPanel; any other type fails this cast with
        // ClassCastException.
        return content.diffComponent as JPanel
    }
}
