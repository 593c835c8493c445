package com.github.cyvotia.chat.conversation.agent.rpc.command

/** A workspace folder as a request names it: its URI and a display name. */
data class WorkspaceFolder(
    val uri: String,
    val name: String,
)
