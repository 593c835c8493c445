package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/** Whether chat is enabled for the signed-in user ("chat_enabled"). */
data class ChatEnabledPrecondition(
    @SerializedName("type") override val type: String,
    @SerializedName("status") override val status: String,
) : Precondition
