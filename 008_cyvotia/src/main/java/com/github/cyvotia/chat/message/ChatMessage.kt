/*
 * Holds one chat entry. Content, rating and turnId can change later, and the other fields default
 * to the current time, a success result, no follow-up and no references.
 */
package com.github.cyvotia.chat.message

import com.intellij.openapi.vfs.VirtualFile
import java.time.Instant

data class ChatMessage(
    val user: GitHubUser,
    val type: ChatMessageType,
    var content: String = "",
    val timestamp: Instant = Instant.now(),
    val result: ChatResult = ChatResult(ChatResultType.SUCCESS, "", ""),
    var rating: ChatMessageRating = ChatMessageRating.UNRATED,
    val followUp: ChatFollowUp? = null,
    val references: List<VirtualFile> = listOf(),
    var turnId: String? = null,
)
