package com.github.cyvotia.lang.agent.commands

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/** Asks the agent whether content exclusion policies let it read a file. */
data class CheckFileStatusCommand(
    @SerializedName("uri") val uri: String,
) : JsonRpcCommand<CheckFileStatusResult> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<CheckFileStatusResult> = CheckFileStatusResult::class.java

    companion object {
        const val COMMAND_NAME = "copilot/checkFileStatus"
    }
}
