package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.github.cyvotia.chat.conversation.agent.rpc.FollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.FollowUps
import com.github.cyvotia.chat.conversation.agent.rpc.SkillResolution
import com.github.cyvotia.chat.conversation.agent.rpc.SkillResolutions
import com.google.gson.annotations.SerializedName

/**
 * Payload of one conversation progress update: kind, conversation and turn ids, reply text, and
 * optional follow-ups, skill resolutions and error. The three predicates classify `kind`, and the
 * list fields are nullable, so callers must handle null.
 */
data class ConversationProgressValue(
    @SerializedName("kind")
    val kind: String,
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String,
    @SerializedName("reply")
    val reply: String,
    @SerializedName("followUps")
    val followUps: List<FollowUp>? = FollowUps(),
    @SerializedName("skillResolutions")
    val skillResolutions: List<SkillResolution>? = SkillResolutions(),
    @SerializedName("error")
    val error: ConversationError? = null
) {

    /**
     * Checks the progress kind, ignoring surrounding whitespace and case.
     * */
    fun isBegin(): Boolean =
        kind.trim().equals("begin", ignoreCase = true)
    /**
     * Example: a kind of " Report " trims to "report" and matches, while "reporting" does not.
     */
    fun isReport(): Boolean =
        kind.trim().equals("report", ignoreCase = true)
    /**
     * A kind other than begin, report or end makes all three predicates return false.
     */
    fun isEnd(): Boolean =
        kind.trim().equals("end", ignoreCase = true)
}
