/*
 * Describes a code review request sent over JSON-RPC: the reviewed document, the selection and
 * optional extra options, plus the command name and response class that the JsonRpcCommand
 * contract asks for.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * A JSON-RPC command to request code review from the Copilot agent.
 */
data class CodeReviewCommand(
    @SerializedName("document") val document: ReviewDocument,
    @SerializedName("selection") val selection: Selection,
    @SerializedName("options") val options: Map<String, Any>? = null
) : JsonRpcCommand<CodeReviewCommandResponse> {

    companion object {
        /**
         * Method name sent on the wire; getCommandName returns this constant, so the two cannot
         * drift apart.
         */
        const val COMMAND_NAME = "copilot/codeReview"
    }

    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<CodeReviewCommandResponse> = CodeReviewCommandResponse::class.java
}
