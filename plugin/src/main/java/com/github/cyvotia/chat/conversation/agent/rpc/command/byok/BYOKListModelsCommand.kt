/*
 * Maps a bring-your-own-key model onto CopilotModel, deriving its display name, allowed scopes,
 * vision support and capability record from the optional modelCapabilities, with fixed fallbacks
 * when capabilities are absent.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.BYOKModelCapabilities
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModelCapabilities
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModelCapabilitiesSupports
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

fun BYOKModel.convertToCopilotModel(): CopilotModel = run {
    // Arguments are positional; the display name falls back to modelId when capabilities or their
    // name are missing, and vision defaults to false.
    CopilotModel(
        modelId,
        modelCapabilities?.name ?: modelId,
        modelId,
        null,
        modelCapabilities?.let {
            // With capabilities present, the scopes are chat panel, inline and edit panel; without
            // them, only chat panel and inline are offered.
            buildList {
                add(ModelScope.CHAT_PANEL.toString())
                add(ModelScope.INLINE.toString())
                add(ModelScope.EDIT_PANEL.toString())
                // For example, toolCalling true yields four scopes, adding agent panel.
                if (it.toolCalling) {
                    add(ModelScope.AGENT_PANEL.toString())
                }
            }.toTypedArray()
        } ?: arrayOf(ModelScope.CHAT_PANEL.toString(), ModelScope.INLINE.toString()),
        false,
        false,
        false,
        CopilotModelCapabilities(CopilotModelCapabilitiesSupports(modelCapabilities?.vision ?: false)),
        null,
        providerName,
        modelCapabilities?.let {
            // The copied capabilities use modelId as their name, not the capability name; the
            // whole record is null when capabilities are absent.
            BYOKModelCapabilities(
                name = modelId,
                maxInputTokens = it.maxInputTokens,
                maxOutputTokens = it.maxOutputTokens,
                toolCalling = it.toolCalling,
                vision = it.vision
            )
        }
    )
}

/** Lists the bring-your-own-key models, optionally of one provider (fetching its catalogue when asked). */
data class BYOKListModelsCommand(
    @SerializedName("providerName")
    val providerName: String? = null,
    @SerializedName("enableFetchUrl")
    val enableFetchUrl: Boolean = false,
) : JsonRpcCommand<BYOKListModelsResponse> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<BYOKListModelsResponse> = BYOKListModelsResponse::class.java

    companion object {
        const val COMMAND_NAME = "copilot/byok/listModels"
    }
}
