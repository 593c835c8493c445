package com.github.cyvotia.chat.conversation.agent.rpc.command

/** The model that answered a turn and how much one request of it counts against the quota. */
data class ModelInformation(
    val modelName: String?,
    val modelProviderName: String?,
    val modelBillingMultiplier: String?,
)
