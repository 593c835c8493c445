/*
 * Models a single chat message and builds the greeting message that opens a chat. Many fields are
 * vars or mutable collections, so code holding an instance can change its content, rating, status,
 * diff, steps, annotations and notifications in place instead of copying it. Because this is a
 * data class, equals and hashCode include those mutable fields, so they change when the fields
 * change.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.message.codeblock.diff.DocumentDiff
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.conversation.Users

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.html.a
import kotlinx.html.b
import kotlinx.html.body
import kotlinx.html.p
import kotlinx.html.stream.createHTML

/**
 * Default values are evaluated separately for each construction, so every message gets its own
 * createdAt clock reading and its own empty annotations, steps and notifications collections.
 */
data class ChatMessage(
    val type: ChatMessageType,
    val user: GitHubUser? = null,
    var content: String = "",
    val createdAt: Instant = Clock.System.now(),
    var deletedAt: Instant? = null,
    var rating: ChatMessageRating = ChatMessageRating.UNRATED,
    val followUp: ChatFollowUp? = null,
    val references: List<ChatReference> = listOf(),
    val annotations: MutableList<ChatAnnotation> = mutableListOf(),
    var fullDiff: DocumentDiff? = null,
    val steps: MutableMap<String, Step> = mutableMapOf(),
    var turnId: String? = null,
    var status: ChatMessageStatus = ChatMessageStatus.OK,
    val agent: RemoteAgent? = null,
    val ignoredSkills: List<String>? = null,
    var confirmationRequest: ConfirmationRequest? = null,
    var confirmationResponse: ConfirmationResponse? = null,
    val notifications: MutableList<ChatNotification> = mutableListOf()
) {
    companion object {
        /**
         * The message has type WELCOME and is sent by Users.copilotUser. Its content is an HTML
         * string, not plain text.
         */
        fun welcomeMessage(user: String): ChatMessage {
            return ChatMessage(
                ChatMessageType.WELCOME,
                Users.copilotUser,
                content = createHTML(false).body {
                    p {
                        +"Hi "
                        // The user name is added with unary plus, which kotlinx.html escapes, so
                        // characters such as < in it are not read as markup.
                        b { +"@$user" }
                        +", how can I help you?"
                    }
                    p {
                        +"I’m powered by AI, so surprises and mistakes are possible. Make sure to verify any generated code or suggestions, and "
                        a(href = "https://gh.io/copilot-chat-jb-feedback") { +"share feedback" }
                        +" so that we can learn and improve."
                    }
                }
            )
        }
    }
}
