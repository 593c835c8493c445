/*
 * Describes the JSON-RPC request that creates a conversation. Gson writes each constructor
 * property under its SerializedName key, and the two overridden properties supply the method name
 * "conversation/create" and the class the reply is parsed as.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.Selection
import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.VisibleRange
import com.github.cyvotia.chat.conversation.agent.rpc.Capabilities
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.Turn
import com.github.cyvotia.chat.conversation.agent.rpc.turnsBuilder
import com.github.cyvotia.chat.conversation.agent.rpc.workDoneToken
import com.github.cyvotia.lang.agent.lsp.WorkspaceFolder
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Only turns must be given, and every other field has a default. Each construction without an
 * explicit token calls workDoneToken() anew, references starts empty, source is "panel", and the
 * optional document, skills, folder and language are null.
 */
data class ConversationCreateCommand(
    @SerializedName(value = "turns")
    val turns: List<Turn>,
    @SerializedName(value = "workDoneToken")
    val workDoneToken: String = workDoneToken(),
    @SerializedName(value = "capabilities")
    val capabilities: Capabilities = Capabilities(),
    @SerializedName(value = "references")
    val references: List<Reference> = emptyList(),
    @SerializedName(value = "doc")
    val doc: Document? = null,
    @SerializedName(value = "selection")
    val selection: Selection? = null,
    @SerializedName(value = "visibleRanges")
    val visibleRanges: List<VisibleRange>? = null,
    @SerializedName(value = "ignoredSkills")
    val ignoredSkills: List<String>? = null,
    @SerializedName(value = "source")
    val source: String = "panel",
    @SerializedName(value = "workspaceFolder")
    val workspaceFolder: String? = null,
    @SerializedName(value = "workspaceFolders")
    val workspaceFolders: List<WorkspaceFolder>? = null,
    @SerializedName(value = "userLanguage")
    val userLanguage: String? = null,
    @SerializedName(value = "model")
    val model: String? = null,
    @SerializedName(value = "modelProviderName")
    val modelProviderName: String? = null,
    @SerializedName(value = "chatMode")
    val chatMode: String? = null,
    @SerializedName(value = "customChatModeId")
    val customChatModeId: String? = null,
    @SerializedName(value = "needToolCallConfirmation")
    val needToolCallConfirmation: Boolean = false,
) : JsonRpcCommand<ConversationCreateCommandResponse> {
    companion object {
        const val COMMAND_NAME = "conversation/create"

        /** Starts a conversation with one turn built from [message]. */
        fun forMessage(
            message: String,
            workDoneToken: String,
            capabilities: Capabilities = Capabilities(),
            references: List<Reference> = emptyList(),
            doc: Document? = null,
            agentSlug: String? = null,
        ) = ConversationCreateCommand(turnsBuilder { addRequest(message); addAgentSlug(agentSlug) }, workDoneToken, capabilities, references, doc)
    }

    override fun getCommandName(): String =
        COMMAND_NAME
    override fun getResponseType(): Class<ConversationCreateCommandResponse> =
        ConversationCreateCommandResponse::class.java
}
