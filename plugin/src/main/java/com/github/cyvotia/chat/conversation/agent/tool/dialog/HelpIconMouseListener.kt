package com.github.cyvotia.chat.conversation.agent.tool.dialog

import com.intellij.ide.BrowserUtil
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * Opens the MCP documentation that the tools dialog's help icon tooltip links to, since a tooltip's
 * link cannot be clicked.
 */
class HelpIconMouseListener : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        BrowserUtil.browse(MCP_DOCS_URL)
    }

    companion object {
        private const val MCP_DOCS_URL =
            "https://docs.github.com/en/copilot/customizing-copilot/extending-copilot-chat-with-mcp?tool=jetbrains"
    }
}
