package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/** The folder where the agent stores conversations. */
data class ConversationPersistenceResponse(
    @SerializedName("path") val path: String,
)
