/*
 * Describes a JSON-RPC request that reports an insertion of a chat turn's code block, with the
 * reply read as a String. The primary constructor sets only the turn, block, size and file
 * details. The secondary constructor also fills source, characters and insertSource.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class InsertCodeBlockCommand(
    @SerializedName("turnId") val turnId: String,
    @SerializedName("codeBlockIndex") val codeBlockIndex: Int,
    @SerializedName("totalCharacters") val totalCharacters: Int,
    @SerializedName("newFile") val newFile: Boolean?,
    @SerializedName("doc") var doc: Document? = null,
) : JsonRpcCommand<String> {
    /**
     * These three fields are declared in the body, so they are left out of the data class's
     * equals, hashCode, toString and copy. Gson still serializes them. They stay null when the
     * primary constructor is used.
     */
    @SerializedName("source") var source: String? = null
    @SerializedName("characters") var characters: Int? = null
    @SerializedName("insertSource") var insertSource: String? = null

    /**
     * Delegates with doc left null, then assigns the body fields. Its parameter order differs from
     * the primary constructor: source comes first and insertSource last.
     */
    constructor(source: String, turnId: String, codeBlockIndex: Int, characters: Int, totalCharacters: Int, newFile: Boolean?, insertSource: String) :
        this(turnId, codeBlockIndex, totalCharacters, newFile) {
        this.source = source
        this.characters = characters
        this.insertSource = insertSource
    }

    override fun getCommandName() = COMMAND_NAME
    override fun getResponseType(): Class<String> =
        String::class.java

    companion object {
        const val COMMAND_NAME = "conversation/insertCode"
    }

}
