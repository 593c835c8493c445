/*
 * Carries one progress message for a conversation turn, with each property tied to a JSON key
 * through the Gson SerializedName annotation. The message is identified by conversationId and
 * turnId. Its kind string decides which phase it belongs to, and the three computed properties at
 * the end read that string.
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
 * When built in Kotlin code, a missing annotations, codeEdits, updatedDocuments or steps argument
 * defaults to a fresh collection object. Other optional fields default to null, and hideText
 * defaults to false.
 */
data class ConversationProgressValue(
    @SerializedName("kind") val kind: String,
    @SerializedName("conversationId") val conversationId: String,
    @SerializedName("turnId") val turnId: String,
    @SerializedName("reply") val reply: String? = null,
    @SerializedName("followUp") val followUp: FollowUp? = null,
    @SerializedName("suggestedTitle") val suggestedTitle: String? = null,
    @SerializedName("annotations") val annotations: List<ChatAnnotation>? = ChatAnnotations(),
    @SerializedName("references") val references: List<Reference>? = null,
    @SerializedName("codeEdits") val codeEdits: List<CodeEdit>? = CodeEdits(),
    @SerializedName("skillResolutions") val skillResolutions: List<SkillResolution>? = null,
    @SerializedName("updatedDocuments") val updatedDocuments: List<UpdatedDocument>? = UpdatedDocuments(),
    @SerializedName("steps") val steps: List<Step>? = Steps(),
    @SerializedName("confirmationRequest") val confirmationRequest: ConfirmationRequest? = null,
    @SerializedName("error") val error: ConversationError? = null,
    @SerializedName("unauthorized") val unauthorized: Unauthorized? = null,
    @SerializedName("hideText") val hideText: Boolean = false,
    @SerializedName("agentSlug") val agentSlug: String? = null,
    @SerializedName("notifications") val notifications: List<ChatNotification>? = null,
) {
    /**
     * Each check trims kind and ignores case, so " Begin " counts as begin. At most one of the
     * three checks is true, and a kind such as "progress" makes all three false.
     */
    val isBegin get() = kind.trim().equals("begin", ignoreCase = true)
    val isReport get() = kind.trim().equals("report", ignoreCase = true)
    val isEnd get() = kind.trim().equals("end", ignoreCase = true)
}
