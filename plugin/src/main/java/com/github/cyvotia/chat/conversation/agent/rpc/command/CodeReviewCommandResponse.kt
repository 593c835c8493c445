/*
 * Holds the list of review comments returned for a code review request.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class CodeReviewCommandResponse(
    @SerializedName("comments") val comments: List<ReviewComment>
)
