/*
 * Models one message in an agent chat: who sent it, its content pieces, timestamps and the state
 * that changes later, such as status, diff, confirmation request and response, model and linked
 * editor. Content pieces live in a Graph of MessageContent, and the references property flattens
 * the reference entries found there. The companion builds the greeting message sent as the copilot
 * user.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.codeblock.diff.DocumentDiff
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.conversation.Users
import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.input.ModelId
import com.github.cyvotia.chat.message.ChatMessageRating
import com.intellij.openapi.editor.Editor
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.html.b
import kotlinx.html.body
import kotlinx.html.br
import kotlinx.html.p
import kotlinx.html.stream.createHTML

/**
 * Kotlin data-class equality, hashCode and copy use every constructor property, vars included, so
 * changing a var also changes equality; createdAt is fixed when the message is built.
 */
data class CopilotAgentMessage(
  val type: CopilotAgentMessageType,
  val user: GitHubUser,
  var stringContent: String = "",
  override val contents: Graph<MessageContent> = Graph(),
  val createdAt: Instant = Clock.System.now(),
  var deletedAt: Instant? = null,
  val followUp: ChatFollowUp? = null,
  var fullDiff: DocumentDiff? = null,
  override var turnId: String? = null,
  var status: CopilotAgentMessageStatus = CopilotAgentMessageStatus.OK,
  var agent: RemoteAgent? = null,
  val ignoredSkills: List<String>? = null,
  var confirmationRequest: ConfirmationRequest? = null,
  var confirmationResponse: ConfirmationResponse? = null,
  var model: ModelId? = null,
  val notifications: MutableList<ChatNotification> = mutableListOf(),
  override var chatMode: String? = "Agent",
  var editor: Editor? = null,
  var customChatModeId: String? = null,
  var rawContent: Any = "",
  var modelInformation: ModelInformation? = null,
  override var rating: ChatMessageRating = ChatMessageRating.UNRATED,
) : Message {
  /**
   * Whether the message keeps the working set of its turn, which the user can restore.
   */
  val hasRestorableWorkingSet: Boolean
    get() = contents.reveal().any { it is MessageContent.WorkingSet && it.files.isNotEmpty() }

  /**
   * Recomputed on each read from contents.reveal(); a message with no References pieces gives an
   * empty list.
   */
  val references: List<ChatReference>
    get() = contents.reveal().filterIsInstance<MessageContent.References>()
      .flatMap { it.references }

  companion object {
    fun welcomeMessage(user: String) = CopilotAgentMessage(
      type = CopilotAgentMessageType.WELCOME,
      user = Users.copilotUser,
      contents = Graph<MessageContent>().apply {
        add(MessageContent.Html {
          // prettyPrint is off, so no indentation or newlines are added between tags.
          createHTML(prettyPrint = false).body {
            p {
              +"Hi "
              b {
                +"@$user"
              }
              +", how can I help you?"
            }
            br
            p {
              +"I’m powered by AI, so surprises and mistakes are possible. Make sure to verify any generated code or suggestions, and "
              +"share feedback"
              +" so that we can learn and improve."
            }
          }
        })
        // Feedback is a separate content piece rather than part of the HTML.
        add(MessageContent.ShareFeedback)
      }
    )
  }
}
