package com.github.cyvotia.chat.conversation.agent.tool

import com.google.gson.annotations.SerializedName

/** The answer to the agent's tool confirmation request: "accept" runs the tool, "dismiss" cancels it. */
data class ToolConfirmationResult(@SerializedName("result") val result: String) {
    companion object {
        /** Accepts for any accepting decision; a dismissal, a timeout or no one to ask dismisses. */
        fun of(decision: UserToolConfirmationDecision?) = ToolConfirmationResult(
            when (decision) {
                null, is UserToolConfirmationDecision.Dismissed, UserToolConfirmationDecision.TimedOut -> "dismiss"
                else -> "accept"
            }
        )
    }
}
