/*
 * Holds one progress message for a conversation turn, with each field mapped from JSON by its
 * SerializedName key for Gson. The kind string marks the message's stage, and the three predicates
 * let callers branch on begin, report or end. The optional fields carry the message's payload,
 * such as reply text, code edits, steps or an error.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotations
import com.github.cyvotia.chat.conversation.agent.rpc.CodeEdit
import com.github.cyvotia.chat.conversation.agent.rpc.CodeEdits
import com.github.cyvotia.chat.conversation.agent.rpc.FollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.SkillResolution
import com.github.cyvotia.chat.conversation.agent.rpc.SkillResolutions
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocuments
import com.google.gson.annotations.SerializedName

/**
 * The Kotlin defaults apply only when the constructor runs; because kind, conversationId and
 * turnId have no defaults, Gson builds instances without a no-arg constructor, so absent JSON
 * fields can still arrive as null.
 */
data class ConversationProgressValue(
    @SerializedName("kind")
    val kind: String,
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String,

    @SerializedName("reply")
    val reply: String? = null,
    @SerializedName("followUp")
    val followUp: FollowUp? = null,
    @SerializedName("suggestedTitle")
    val suggestedTitle: String? = null,
    @SerializedName("annotations")
    val annotations: List<ChatAnnotation>? = ChatAnnotations(),
    @SerializedName("codeEdits")
    val codeEdits: List<CodeEdit>? = CodeEdits(),
    @SerializedName("skillResolutions")
    val skillResolutions: List<SkillResolution>? = SkillResolutions(),
    @SerializedName("updatedDocuments")
    val updatedDocuments: List<UpdatedDocument>? = UpdatedDocuments(),
    @SerializedName("steps")
    val steps: List<Step>? = Steps(),
    @SerializedName("error")
    val error: ConversationError? = null,
    @SerializedName("unauthorized")
    val unauthorized: Unauthorized? = null,

    @SerializedName("hideText")
    val hideText: Boolean = false
) {
    /**
     * The kind is trimmed and compared ignoring case, so " Begin " counts as begin; a kind
     * matching none of the three words makes every predicate false.
     */
    fun isBegin(): Boolean = kind.trim().equals("begin", true)
    fun isReport(): Boolean = kind.trim().equals("report", true)
    fun isEnd(): Boolean = kind.trim().equals("end", true)
}
