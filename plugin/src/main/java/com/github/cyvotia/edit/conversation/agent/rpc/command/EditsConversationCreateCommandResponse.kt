/*
 * Holds the reply to the create command. agentSlug is the only field that may be null.
 */
package com.github.cyvotia.edit.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class EditsConversationCreateCommandResponse(

    @SerializedName("editsConversationId")
    val editsConversationId: String,

    @SerializedName("editsTurnId")
    val editsTurnId: String,

    @SerializedName("agentSlug")
    val agentSlug: String?
)
