/*
 * Describes one tool sent in ConversationRegisterToolsCommand: a required name and description,
 * plus an optional input schema and confirmation messages held as untyped string-keyed maps, and
 * where the tool runs.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class LanguageModelTool(
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("inputSchema")
    val inputSchema: Map<String, Any>? = null,
    @SerializedName("confirmationMessages")
    val confirmationMessages: Map<String, Any>? = null,
    @SerializedName("annotations")
    val annotations: Map<String, Any>? = null,
    @SerializedName("isEnabled")
    val isEnabled: Boolean = true,
    /** Where the tool runs: "client" for the plugin's own tools, else the agent's kind of tool. */
    @SerializedName("type")
    val type: String? = null,
)
