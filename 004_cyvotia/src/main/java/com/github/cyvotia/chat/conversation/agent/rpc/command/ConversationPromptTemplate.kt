/*
 * Describes a prompt template by its id and descriptions, along with the scopes it applies to,
 * which default to empty.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

internal data class ConversationPromptTemplate(
    @SerializedName("id")
    val id: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("shortDescription")
    val shortDescription: String,
    @SerializedName("scopes")
    val scopes: List<String> = listOf()
) {
/**
 * These are the known values that can appear in scopes.
 */
companion object {
    const val EDITOR_SCOPE = "editor"
    const val CHAT_PANEL_SCOPE = "chat-panel"
}
}
