/*
 * Reports a code block copy within a turn, sent as conversation/copyCode with a plain String
 * reply; Gson writes each field under its SerializedName key.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * copyType uses the same codes as CopyKind.value; doc is a var, so it can be set after the command
 * is built, and stays null otherwise.
 */
data class CopyCodeBlockCommand(
    @SerializedName("turnId")
    val turnId: String,
    @SerializedName("codeBlockIndex")
    val codeBlockIndex: Int,
    @SerializedName("copyType")
    val copyType: Int, // 1: keyboard, 2: toolbar
    @SerializedName("copiedCharacters")
    val copiedCharacters: Int,
    @SerializedName("totalCharacters")
    val totalCharacters: Int,
    @SerializedName("copiedText")
    val copiedText: String,
    @SerializedName("doc")
    var doc: Document? = null,
) : JsonRpcCommand<String> {
    companion object {
        const val COMMAND_NAME = "conversation/copyCode"
    }

    override fun getCommandName(): String = COMMAND_NAME
    override fun getResponseType(): Class<String> = String::class.java
}
