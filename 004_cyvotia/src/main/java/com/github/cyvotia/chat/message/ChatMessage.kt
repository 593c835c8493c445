/*
 * Holds one chat message: author, type, content, timestamps, rating, follow-up, file references,
 * annotations, turn id and status. Content, deletedAt, rating, turnId and status are var, and
 * annotations is mutable, so a message can change after it is created. The companion object builds
 * the welcome message as HTML.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.user.Users
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.html.body
import kotlinx.html.a
import kotlinx.html.b
import kotlinx.html.p
import kotlinx.html.stream.createHTML

data class ChatMessage(
  val user: GitHubUser,
  val type: ChatMessageType,
  var content: String = "",
  val createdAt: Instant = Clock.System.now(),
  var deletedAt: Instant? = null,
  var rating: ChatMessageRating = ChatMessageRating.UNRATED,
  val followUp: ChatFollowUp? = null,
  val references: List<VirtualFile> = emptyList(),
  val annotations: MutableList<ChatAnnotation> = mutableListOf(),
  var turnId: String? = null,
  var status: ChatMessageStatus = ChatMessageStatus.OK
) {
  companion object {

    /**
     * Uses createHTML(false) to build the text without pretty-printing, as a body with two
     * paragraphs, the first showing the user name bold with an @ prefix. The resulting string
     * becomes the content of a WELCOME message from Users.copilotUser, and createdAt takes the
     * current time.
     */
    fun welcomeMessage(user: String): ChatMessage {
      val copilotUser = Users.copilotUser
      val type = ChatMessageType.WELCOME
      val html =
        createHTML(false).body {
          p {
            +"Hi "
            b { +"@$user" }
            +", how can I help you?"
          }
          p {
            +"I’m powered by AI, so surprises and mistakes are possible. Make sure to verify any generated code or suggestions, and "
            a(href = "https://gh.io/copilot-chat-jb-feedback") { +"share feedback" }
            +" so that we can learn and improve."
          }
        }.toString()
      return ChatMessage(copilotUser, type, html)
    }
  }
}
