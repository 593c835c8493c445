package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotations
import com.github.cyvotia.chat.conversation.agent.rpc.FollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.SkillResolution
import com.github.cyvotia.chat.conversation.agent.rpc.SkillResolutions
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocuments
import com.google.gson.annotations.SerializedName

/**
 * Progress payload for a conversation turn.
 */
data class ConversationProgressValue(
    @SerializedName("kind")
    val kind: String,
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String,
    @SerializedName("reply")
    val reply: String = "",
    @SerializedName("followUp")
    val followUp: FollowUp? = null,
    @SerializedName("suggestedTitle")
    val suggestedTitle: String? = null,
    @SerializedName("annotations")
    val annotations: List<ChatAnnotation>? = ChatAnnotations(),
    @SerializedName("skillResolutions")
    val skillResolutions: List<SkillResolution>? = SkillResolutions(),
    @SerializedName("updatedDocuments")
    val updatedDocuments: List<UpdatedDocument>? = UpdatedDocuments(),
    @SerializedName("error")
    val error: ConversationError? = null
) {
    /**
     * Returns whether the kind is "begin", ignoring case and surrounding whitespace.
     */
    fun isBegin(): Boolean = kind.trim().equals("begin", ignoreCase = true)

    /**
     * Returns whether the kind is "report", ignoring case and surrounding whitespace.
     */
    fun isReport(): Boolean = kind.trim().equals("report", ignoreCase = true)

    /**
     * Returns whether the kind is "end", ignoring case and surrounding whitespace.
     */
    fun isEnd(): Boolean = kind.trim().equals("end", ignoreCase = true)
}
