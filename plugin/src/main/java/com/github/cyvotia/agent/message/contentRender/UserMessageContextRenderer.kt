/*
 * Renders the references attached to a user message as a right-aligned, wrapping row of read-only
 * reference chips. render builds the container panel and hands it to updateContent, which clears
 * it and rebuilds one chip per distinct reference. File and directory references are resolved by
 * URL through the virtual file system. MCP tool references fall back to an in-memory file that
 * carries the tool details. Duplicates are removed with RenderKey values kept in insertion order,
 * so chips keep the order of the input list. References of other types are skipped.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.context.references.components.ReferenceComponentFactory
import com.github.cyvotia.context.references.components.ReferenceType
import com.github.cyvotia.context.references.components.ToolReferenceComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.ui.WrapLayout

import java.awt.Component
import java.awt.FlowLayout

import javax.swing.BorderFactory
import javax.swing.JPanel

class UserMessageContextRenderer(private val project: Project) :
      MessageContentRenderer<MessageContent.UserMessageContext> {

      /**
       * Identity used to drop repeated references; kind separates files, directories and tools
       * that share a URI, and rangeKey lets one file appear once per distinct range.
       */
      private data class RenderKey(val kind: String, val uri: String, val rangeKey: String?)

      override fun getContentType(): Class<MessageContent.UserMessageContext> =
            MessageContent.UserMessageContext::class.java

      override fun render(content: MessageContent.UserMessageContext, parentDisposable: Disposable): Component {
            val container =
                  JPanel().apply {
                        layout = WrapLayout(FlowLayout.RIGHT, 4, 4)
                        // The outer negative top inset pulls the row up by 4 px; the inner border
                        // adds 10 px below and 6 px on the right.
                        border =
                              BorderFactory.createCompoundBorder(
                                    BorderFactory.createEmptyBorder(-4, 0, 0, 0),
                                    BorderFactory.createEmptyBorder(0, 0, 10, 6),
                              )
                        alignmentX = java.awt.Component.RIGHT_ALIGNMENT
                        isOpaque = false
                        background = null
                  }
            updateContent(container, content.references)
            return container
      }

      private fun updateContent(container: JPanel, references: List<ChatReference>) {
            // Clearing first means each call fully rebuilds the chips.
            container.removeAll()

            val added = linkedSetOf<RenderKey>()

            references.forEach { reference ->
                  val virtualFile: VirtualFile? =
                        when (reference) {
                              is FileChatReference -> {
                                    VirtualFileManager.getInstance().findFileByUrl(reference.uri)
                              }
                              is DirectoryChatReference -> {
                                    VirtualFileManager.getInstance().findFileByUrl(reference.uri)
                              }
                              is McpToolChatReference -> {
                                    VirtualFileManager.getInstance().findFileByUrl(reference.uri)
                                          ?: createSyntheticMcpToolFile(reference)
                              }
                              else -> null
                        }

                  // For example, two file references to the same URI with ranges "3:0-7:12" and
                  // null get two chips, while two with the same range collapse to one.
                  val key: RenderKey? =
                        when (reference) {
                              is FileChatReference -> RenderKey("file", reference.uri, rangeKeyOrNull(reference))
                              is DirectoryChatReference -> RenderKey("dir", reference.uri, null)
                              is McpToolChatReference -> RenderKey("mcp", reference.uri, null)
                              else -> null
                        }

                  // added.add returns false for a key already seen, so only the first occurrence
                  // is rendered; a reference that cannot be resolved adds no key.
                  if (virtualFile != null && key != null && added.add(key)) {
                        val component =
                              ReferenceComponentFactory.create(
                                    virtualFile,
                                    project,
                                    referenceType = ReferenceType.AGENT,
                                    isReadOnly = true,
                                    reference = reference.takeIf { it is FileChatReference }
                                          as? FileChatReference,
                              )
                        container.add(component)
                  }
            }

            container.isVisible = references.isNotEmpty()
            // revalidate and repaint are needed after removeAll/add so Swing lays out and draws
            // the new children.
            container.revalidate()
            container.repaint()
      }

      private fun rangeKeyOrNull(reference: FileChatReference): String? {
            val r = reference.range ?: return null
            // Formats the range as start-end in line:character form, e.g. start (3,0) and end
            // (7,12) give "3:0-7:12".
            return "${r.start.line}:${r.start.character}-${r.end.line}:${r.end.character}"
      }

      /**
       * Creates a synthetic [LightVirtualFile] for an MCP tool reference that has no real file. The
       * file carries the tool details both as content text and as typed user-data keys of
       * [ToolReferenceComponent].
       */
      private fun createSyntheticMcpToolFile(reference: McpToolChatReference): LightVirtualFile {
            // Without a name, the last URI segment is used, e.g. "x/y/search" becomes "search" and
            // the file is named "search.tool-type".
            val qualifiedName = reference.name ?: deriveNameFromUri(reference.uri)
            val vfileName = "$qualifiedName.tool-type"
            val contentText = buildString {
                  appendLine("{")
                  // Each field is written only when present, so absent server, name or description
                  // leave no line.
                  reference.server?.let { appendLine("  \"server\": \"$it\",") }
                  reference.name?.let { appendLine("  \"tool\": \"$it\",") }
                  reference.description?.let { appendLine("  \"description\": \"$it\"") }
                  appendLine("}")
            }
            val virtualFile = LightVirtualFile(vfileName, contentText)
            // Marked read-only because the file only carries display data.
            virtualFile.isWritable = false

            reference.server?.let { virtualFile.putUserData(ToolReferenceComponent.MCP_TOOL_SERVER_KEY, it) }
            reference.name?.let { virtualFile.putUserData(ToolReferenceComponent.MCP_TOOL_NAME_KEY, it) }
            reference.description?.let {
                  virtualFile.putUserData(ToolReferenceComponent.MCP_TOOL_DESCRIPTION_KEY, it)
            }

            return virtualFile
      }

      /**
       * If the URI has no '/', the whole string is returned.
       */
      private fun deriveNameFromUri(uri: String): String = uri.substringAfterLast('/')
}
