/*
 * Describes a JSON-RPC request that reports a copy from a chat turn's code block, found by turnId
 * and codeBlockIndex. The reply is read as a plain String.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class CopyCodeBlockCommand(
    @SerializedName("turnId") val turnId: String,
    @SerializedName("codeBlockIndex") val codeBlockIndex: Int,
    @SerializedName("copyType") val copyType: Int,
    @SerializedName("copiedCharacters") val copiedCharacters: Int,
    @SerializedName("totalCharacters") val totalCharacters: Int,
    @SerializedName("copiedText") val copiedText: String,
    @SerializedName("doc") var doc: Document? = null,
) : JsonRpcCommand<String> {
    override fun getCommandName() = COMMAND_NAME
    override fun getResponseType(): Class<String> =
        String::class.java

    companion object {
        const val COMMAND_NAME = "conversation/copyCode"
    }

}
