/*
 * Turns the messages of one MCP prompt into a single combined result. Each message is dispatched
 * on its content type, text-like parts are joined into one text prompt, and images and resources
 * are kept as virtual files in message order. The instance holds a role check computed once and an
 * image counter that keeps growing across calls on the same instance.
 */
package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.McpPromptMessage
import com.github.cyvotia.platform.utils.ImageUtil
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.testFramework.LightVirtualFile
import java.util.Base64

internal class McpPromptResolver(
  private val serverName: String,
  private val promptName: String,
  private val messages: Array<McpPromptMessage>?
) {
  /**
   * True when any message's role differs from the first one's, for example user followed by
   * assistant; text messages are then tagged with their role.
   */
  private val hasMultipleRoles = messages != null && messages.any { it.role != messages[0].role }
  private var imageCounter: Int = 0

  fun resolve(): ResolvedMcpPrompt {
    // Null or empty input yields only a command-like text: server "git" with prompt "commit" gives
    // "/mcp.git.commit".
    if (messages.isNullOrEmpty()) {
      return ResolvedMcpPrompt(McpPrompt.Text("/mcp.$serverName.$promptName"))
    }
    return resolved(resolveMessages(messages))
  }

  private fun resolveMessages(
    messages: Array<McpPromptMessage>
  ): List<McpPrompt> {
    // mapNotNull drops every message whose resolver returns null and keeps the rest in their
    // original order.
    return messages.mapNotNull { message ->
      when (message.content.type) {
        "resource" -> resolveResource(message)
        "text" -> resolveText(message)
        "audio" -> resolveAudio(message)
        "image" -> resolveImage(message)
        else -> resolveUnknown(message)
      }
    }
  }

  private fun resolveText(message: McpPromptMessage): McpPrompt? {
    // With mixed roles, a user message "hi" becomes "--USER\nhi"; otherwise the raw text is used,
    // and a null text drops the message.
    val text = if (hasMultipleRoles) {
      "--${message.role.uppercase()}\n${message.content.text}"
    } else {
      message.content.text
    }
    if (text != null) return McpPrompt.Text(text)
    else return null
  }

  private fun resolveImage(message: McpPromptMessage): McpPrompt? {
    try {
      val data = message.content.data
      val mimeType = message.content.mimeType ?: ""

      // Incremented before the file is created, so names run _1, _2 and so on; every failure path
      // falls through to the decrement below, so the next image reuses the number.
      imageCounter++
      val virtualFile =
        ImageUtil.createVirtualFileImageFromBytes(data, mimeType, "mcp.$serverName.$promptName" + "_" + imageCounter)
      if (virtualFile != null) {
        return McpPrompt.Image(virtualFile)
      }
    } catch (e: Exception) {
      thisLogger().warn("Failed to process MCP image content", e)
    }
    imageCounter--
    return null
  }

  private fun resolveResource(message: McpPromptMessage): McpPrompt? {
    val resourceUri = message.content.resource?.uri
    if (resourceUri == null) {
      thisLogger().warn("Resource Uri is missing or invalid: ${message.content.resource?.uri}")
      return null
    }
    val fileName = resourceUri.substringAfterLast('/')
    val lightVirtualFile =
      when {
        message.content.resource.text != null -> {
          LightVirtualFile("$fileName.txt", message.content.resource.text)
        }

        message.content.resource.blob != null -> {
          val decodedBlob = try {
            // Remove "base64," prefix if present
            val base64Content = message.content.resource.blob.substringAfter("base64,", message.content.resource.blob).trim()
            Base64.getDecoder().decode(base64Content)
          } catch (e: Exception) {
            thisLogger().warn("Failed to decode base64 blob content for resource: ${e.message}", e)
            // This returns from resolveResource itself, so an undecodable blob drops the whole
            // message.
            return null
          }
          LightVirtualFile(fileName, String(decodedBlob, Charsets.UTF_8))
        }

        else -> {
          return null // Return null if neither text nor blob is available
        }
      }

    return McpPrompt.Resource(lightVirtualFile)
  }

  private fun resolveAudio(message: McpPromptMessage): McpPrompt {
    return McpPrompt.Audio
  }

  private fun resolveUnknown(message: McpPromptMessage): McpPrompt {
    return McpPrompt.Unknown(message)
  }

  private fun resolved(prompts: List<McpPrompt>): ResolvedMcpPrompt {
    // Audio and Unknown are Text subclasses, so their placeholders join the text here; parts are
    // separated by a blank line, so "a", an image and "b" give "a\n\nb".
    val textPrompts = prompts.fold(mutableListOf<String>()) { acc, prompt ->
      if (prompt is McpPrompt.Text) {
        acc.add(prompt.text)
      }
      acc
    }

    val imagePrompts = mutableListOf<McpPrompt.Image>()
    val resourcePrompts = mutableListOf<McpPrompt.Resource>()

    prompts.forEach { prompt ->
      when (prompt) {
        is McpPrompt.Text -> Unit
        is McpPrompt.Image -> imagePrompts.add(prompt)
        is McpPrompt.Resource -> resourcePrompts.add(prompt)
      }
    }

    return ResolvedMcpPrompt(
      textPrompt = McpPrompt.Text(textPrompts.joinToString("\n\n")),
      imagePrompts = imagePrompts,
      resourcePrompts = resourcePrompts,
    )
  }
}
