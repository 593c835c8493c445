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
