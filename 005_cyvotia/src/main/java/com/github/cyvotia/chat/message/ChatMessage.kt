/*
 * Represents one chat entry as a data class whose content, rating, deletion time, turn id and
 * status are vars, and whose annotation, code diff and step collections are mutable, so a message
 * can be updated in place after creation. The companion builds the greeting message, which carries
 * an HTML body string as its content.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.message.codeblock.CodeDiff
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.user.Users
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.html.a
import kotlinx.html.b
import kotlinx.html.body
import kotlinx.html.p
import kotlinx.html.stream.createHTML

/**
 * The createdAt default takes the clock reading at construction. The steps map is a LinkedHashMap,
 * so it iterates step keys in insertion order.
 */
data class ChatMessage(
    val type: ChatMessageType,
    val user: GitHubUser? = null,
    var content: String = "",
    val createdAt: Instant = Clock.System.now(),
    var deletedAt: Instant? = null,
    var rating: ChatMessageRating = ChatMessageRating.UNRATED,
    val followUp: ChatFollowUp? = null,
    val references: List<VirtualFile> = emptyList(),
    val annotations: MutableList<ChatAnnotation> = ArrayList(),
    val codeDiffs: MutableList<CodeDiff> = ArrayList(),
    val steps: MutableMap<String, Step> = LinkedHashMap(),
    var turnId: String? = null,
    var status: ChatMessageStatus = ChatMessageStatus.OK
) {
    companion object {
        fun welcomeMessage(user: String): ChatMessage {
            val copilotUser = Users.copilotUser
            val type = ChatMessageType.WELCOME
            // With prettyPrint set to false, the markup comes out on one line with no added
            // whitespace between tags.
            val html = createHTML(prettyPrint = false).body {
                p {
                    +"Hi "
                    // The user name is added as text, so kotlinx.html escapes any markup
                    // characters it contains.
                    b { +"@$user" }
                    +", how can I help you?"
                }
                p {
                    +"I’m powered by AI, so surprises and mistakes are possible. Make sure to verify any generated code or suggestions, and "
                    a(href = "https://feedback.example/chat") {
                        +"share feedback"
                    }
                    +" so that we can learn and improve."
                }
            }
            // All other fields keep their defaults, so the message gets OK status, no rating and a
            // fresh creation time.
            return ChatMessage(type, copilotUser, html)
        }
    }
}
