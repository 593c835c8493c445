package com.github.cyvotia.agent.message.references

import com.github.cyvotia.chat.message.references.WebSearchChatReference
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import java.awt.event.MouseEvent

/**
 * Shows a web page found by a web search as a reference row; clicking it opens the page in the browser.
 */
class WebSearchReferenceComponent(
    private val reference: WebSearchChatReference,
) : AbstractReferenceComponent(AllIcons.General.Web, reference.url) {
    init {
        initialize()
        toolTipText = reference.url
    }

    override fun mouseClicked(e: MouseEvent) = BrowserUtil.browse(reference.url)
}
