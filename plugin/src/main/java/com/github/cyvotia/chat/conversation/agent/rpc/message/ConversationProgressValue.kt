/*
 * Models one progress message of a conversation turn, with each property bound to a JSON key
 * through Gson's SerializedName. The kind string marks the message as begin, report or end, and
 * the three helper methods test for these. The conversationId and turnId fields tie the message to
 * a turn. Every other field is optional payload, so a reader checks the kind first and then reads
 * only the fields it needs.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotations
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.CodeEdit
import com.github.cyvotia.chat.conversation.agent.rpc.CodeEdits
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.FollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.SkillResolution
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocuments
import com.google.gson.annotations.SerializedName

/**
 * Only kind, conversationId and turnId have no defaults. Most optional fields default to null, but
 * annotations, codeEdits, updatedDocuments and steps default to new ChatAnnotations, CodeEdits,
 * UpdatedDocuments and Steps instances, and hideText defaults to false. Because those four lists
 * are also nullable, callers may meet either null or the default instance.
 */
data class ConversationProgressValue(
    @SerializedName("kind")
    val kind: String,
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String,
    @SerializedName("parentTurnId")
    val parentTurnId: String? = null,
    @SerializedName("reply")
    val reply: String? = null,
    @SerializedName("followUp")
    val followUp: FollowUp? = null,
    @SerializedName("suggestedTitle")
    val suggestedTitle: String? = null,
    @SerializedName("annotations")
    val annotations: List<ChatAnnotation>? = ChatAnnotations(),
    @SerializedName("references")
    val references: List<Reference>? = null,
    @SerializedName("codeEdits")
    val codeEdits: List<CodeEdit>? = CodeEdits(),
    @SerializedName("skillResolutions")
    val skillResolutions: List<SkillResolution>? = null,
    @SerializedName("updatedDocuments")
    val updatedDocuments: List<UpdatedDocument>? = UpdatedDocuments(),
    @SerializedName("steps")
    val steps: List<Step>? = Steps(),
    @SerializedName("confirmationRequest")
    val confirmationRequest: ConfirmationRequest? = null,
    @SerializedName("error")
    val error: ConversationError? = null,
    @SerializedName("unauthorized")
    val unauthorized: Unauthorized? = null,
    @SerializedName("hideText")
    val hideText: Boolean = false,
    @SerializedName("agentSlug")
    val agentSlug: String? = null,
    @SerializedName("notifications")
    val notifications: List<ChatNotification>? = null,
    @SerializedName("editAgentRounds")
    val editAgentRounds: List<AgentRound>? = null,
    @SerializedName("thinking")
    val thinking: Thinking? = null,
    @SerializedName("contextSize")
    val contextSize: ContextSizeInfo? = null,
) {
    // Trims surrounding whitespace and ignores case, so " Begin " matches. A kind other than
    // begin, report or end makes all three helpers return false.
    fun isBegin(): Boolean = kind.trim().equals("begin", ignoreCase = true)

    fun isReport(): Boolean = kind.trim().equals("report", ignoreCase = true)

    fun isEnd(): Boolean = kind.trim().equals("end", ignoreCase = true)
}
