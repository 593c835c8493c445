/*
 * Describes one prompt template from a conversation/templates reply, with Gson mapping each field
 * to its JSON key.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class ConversationPromptTemplate(
    @SerializedName("id")
    val id: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("shortDescription")
    val shortDescription:
    String,
    @SerializedName("scopes")
    val scopes: List<String> = emptyList()
) {
    /**
     * Scope strings that entries in scopes can be compared against.
     */
    companion object {
        const val CHAT_PANEL_SCOPE = "chat-panel"
        const val EDITOR_SCOPE = "editor"
    }
}
