/*
 * Gson-serialized parameters for the git/commitGenerate JSON-RPC command. The JsonRpcCommand
 * methods hand the command name and the reply class to the caller, which sends the request and
 * decodes the answer.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class GitCommitGenerateCommand(
    @SerializedName("changes") val changes: List<String>,
    @SerializedName("userCommits") val userCommits: List<String> = emptyList(),
    @SerializedName("recentCommits") val recentCommits: List<String> = emptyList(),
    @SerializedName("workspaceFolder") val workspaceFolder: String? = null
) : JsonRpcCommand<GitCommitGenerateCommandResponse> {
    companion object {
        const val COMMAND_NAME: String = "git/commitGenerate"
    }

    override fun getCommandName(): String {
        return COMMAND_NAME
    }

    /**
     * This class is the type the reply is deserialized into.
     */
    override fun getResponseType(): Class<GitCommitGenerateCommandResponse> {
        return GitCommitGenerateCommandResponse::class.java
    }
}
