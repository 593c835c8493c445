/*
 * Builds a chat row with an icon and the result's URL, which opens that URL in the browser on
 * click.
 */
package com.github.cyvotia.chat.message.references

import com.github.cyvotia.CopilotIcons
import com.intellij.ide.BrowserUtil

fun WebSearchChatReferenceComponent(reference: WebSearchChatReference): ChatReferenceComponent {
    return ChatReferenceComponent(
        CopilotIcons.Bing,
        reference.url,
    ) { component ->
        BrowserUtil.open(reference.url)
    }
}
