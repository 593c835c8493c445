/*
 * Builds the JSON-RPC "conversation/turn" request, which sends one chat message with its
 * conversation id plus optional editor context, follow-up, references, model and chat mode. Gson
 * writes each property under the name given in its SerializedName annotation. The reply is decoded
 * as ConversationTurnCommandResponse.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.Selection
import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.VisibleRange
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.PartialFollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.workDoneToken
import com.github.cyvotia.lang.agent.lsp.WorkspaceFolder
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * The message is typed Any, so any object Gson can serialize is sent as is. When the caller omits
 * workDoneToken, workDoneToken() is called again for each new instance. needToolCallConfirmation
 * defaults to false, references to an empty list, and the other optional fields to null.
 */
data class ConversationTurnCommand(
    @SerializedName("message")
    val message: Any,
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("workDoneToken")
    val workDoneToken: String = workDoneToken(),
    @SerializedName("followUp")
    val followUp: PartialFollowUp? = null,
    @SerializedName("references")
    val references: List<Reference> = emptyList(),
    @SerializedName("doc")
    val doc: Document? = null,
    @SerializedName("selection")
    val selection: Selection? = null,
    @SerializedName("visibleRanges")
    val visibleRanges: List<VisibleRange>? = null,
    @SerializedName("ignoredSkills")
    val ignoredSkills: List<String>? = null,
    @SerializedName("workspaceFolder")
    val workspaceFolder: String? = null,
    @SerializedName("workspaceFolders")
    val workspaceFolders: List<WorkspaceFolder>? = null,
    @SerializedName("confirmationResponse")
    val confirmationResponse: ConfirmationResponse? = null,
    @SerializedName("model")
    val model: String? = null,
    @SerializedName("modelProviderName")
    val modelProviderName: String? = null,
    @SerializedName("chatMode")
    val chatMode: String? = null,
    @SerializedName("customChatModeId")
    val customChatModeId: String? = null,
    @SerializedName("agentSlug")
    val agentSlug: String? = null,
    @SerializedName("needToolCallConfirmation")
    val needToolCallConfirmation: Boolean = false,
) : JsonRpcCommand<ConversationTurnCommandResponse> {

    override fun getCommandName() = COMMAND_NAME
    override fun getResponseType() = ConversationTurnCommandResponse::class.java

    companion object {
        const val COMMAND_NAME = "conversation/turn"
    }
}
