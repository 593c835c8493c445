/*
 * Renders a loading indicator panel from the content's current state and pushes later state
 * changes into it.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent.LoadingIndicator
import com.intellij.openapi.Disposable
import java.awt.Component

class LoadingIndicatorRenderer : MessageContentRenderer<LoadingIndicator> {
    override fun getContentType(): Class<LoadingIndicator> = LoadingIndicator::class.java

    override fun render(content: LoadingIndicator, parentDisposable: Disposable): Component? {
        val loadingIndicatorPanel = LoadingIndicatorPanel(content.state)
        // On a change with a non-null new value, the panel is set from content.state rather than
        // from the listener's arguments.
        content.addStateChangeListener { old, new ->
            if (new != null) {
                loadingIndicatorPanel.setLoadingState(content.state)
            }
        }
        return loadingIndicatorPanel
    }
}
