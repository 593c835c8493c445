/*
 * Holds the reply to a turn command: the conversation id and the turn's id.
 */
package com.github.cyvotia.edit.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class EditsConversationTurnCommandResponse(

    @SerializedName("editsConversationId")
    val editsConversationId: String,

    @SerializedName("editsTurnId")
    val editsTurnId: String
)
