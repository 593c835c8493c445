/*
 * Describes the JSON-RPC request for inserting a code block from a conversation turn. Gson maps
 * each field to its `@SerializedName` key, and the command reports its method name and a String
 * response type.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * `doc` is the only mutable field and defaults to null, so it can be attached after construction.
 */
data class InsertCodeBlockCommand(
    @SerializedName("turnId")
    val turnId: String,
    @SerializedName("codeBlockIndex")
    val codeBlockIndex: Int,
    @SerializedName("totalCharacters")
    val totalCharacters: Int,
    @SerializedName("newFile")
    val newFile: Boolean?,
    @SerializedName("doc")
    var doc: Document? = null,
) : JsonRpcCommand<String> {
    companion object {
        const val COMMAND_NAME: String = "conversation/insertCode"
    }

    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<String> = String::class.java
}
