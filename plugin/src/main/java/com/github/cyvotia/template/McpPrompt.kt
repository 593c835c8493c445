/*
 * Models what a single MCP prompt message can resolve to: text, image files, resource files, and
 * audio or unknown content rendered as text. The companion builds a fresh resolver on each call,
 * so image numbering starts over for every prompt.
 */
package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.McpPromptMessage
import com.intellij.openapi.vfs.VirtualFile

sealed interface McpPrompt {
  open class Text(val text: String) : McpPrompt {
    override fun hashCode(): Int = text.hashCode()
    override fun equals(other: Any?): Boolean = other is Text && other.text == text
  }

  data class Image(
    val image: VirtualFile,
  ) : McpPrompt

  data class Resource(
    val resource: VirtualFile,
  ) : McpPrompt

  /**
   * Audio is a Text subclass, so it ends up as this fixed placeholder in the joined text prompt.
   */
  data object Audio : Text("[Audio content]")

  class Unknown(val message: McpPromptMessage) : Text(
    message.content.text
      ?: "[Unknown content type: ${message.content.type}]"
  )

  companion object {
    fun resolveMessages(
      serverName: String,
      promptName: String,
      messages: Array<McpPromptMessage>?
    ): ResolvedMcpPrompt {
      val resolver = McpPromptResolver(serverName, promptName, messages)
      return resolver.resolve()
    }
  }
}
