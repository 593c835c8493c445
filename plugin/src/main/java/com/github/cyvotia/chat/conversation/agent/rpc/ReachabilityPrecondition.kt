/*
 * Represents the "reachability" precondition, which holds its overall status plus one detail entry
 * per checked target.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class ReachabilityPrecondition(
    @field:SerializedName("type")
    override val type: String,
    @field:SerializedName("status")
    override val status: String,
    @field:SerializedName("details")
    val details: List<ReachabilityDetail>,
) : Precondition
