/*
 * Translates the agent's RPC precondition report into the chat plugin's own model. The extension
 * on Preconditions walks its result list, sends each entry by subtype to the matching converter
 * below, and keeps an UNKNOWN placeholder for any kind that never appears. Status strings are
 * parsed through ChatPreconditionStatus.fromString, and reachability detail statuses through
 * ChatReachabilityStatus.fromString.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.chat.conversation.agent.rpc.Precondition
import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions

fun Preconditions.toChatPreconditions(): ChatPreconditions {
    // These placeholders stay in place until a matching result is seen, so a kind missing from the
    // report leaves its field at UNKNOWN rather than null.
    var tokenPrecondition = ChatTokenPrecondition.UNKNOWN
    var chatEnabledPrecondition = ChatEnabledPrecondition.UNKNOWN
    var reachabilityPrecondition = ChatReachabilityPrecondition.UNKNOWN

    // If a kind appears more than once, the last entry overwrites the earlier ones; entries of any
    // other subtype are skipped.
    results.forEach { pre: Precondition ->
        when (pre) {
            is com.github.cyvotia.chat.conversation.agent.rpc.TokenPrecondition -> {
                tokenPrecondition = pre.toChatTokenPrecondition()
            }

            is com.github.cyvotia.chat.conversation.agent.rpc.ChatEnabledPrecondition -> {
                chatEnabledPrecondition = pre.toChatEnabledPrecondition()
            }

            is com.github.cyvotia.chat.conversation.agent.rpc.ReachabilityPrecondition -> {
                reachabilityPrecondition = pre.toChatReachabilityPrecondition()
            }

            else -> {}
        }
    }

    return ChatPreconditions(
        // The overall status stays unknown until every single precondition is known
        status = if (tokenPrecondition.status.isUnknown() || chatEnabledPrecondition.status.isUnknown() || reachabilityPrecondition.status.isUnknown()) {
            ChatPreconditionStatus.UNKNOWN
        } else {
            // Once all three are known, the report's own top-level status string is parsed and
            // used as is; it is not derived from the three parts.
            status.toChatPreconditionStatus()
        },
        token = tokenPrecondition,
        chatEnabled = chatEnabledPrecondition,
        reachability = reachabilityPrecondition
    )
}

fun String.toChatPreconditionStatus(): ChatPreconditionStatus = ChatPreconditionStatus.fromString(this)

fun com.github.cyvotia.chat.conversation.agent.rpc.TokenPrecondition.toChatTokenPrecondition(): ChatTokenPrecondition {
    return ChatTokenPrecondition(
        status = status.toChatPreconditionStatus(),
        githubAppId = githubAppId
    )
}

fun com.github.cyvotia.chat.conversation.agent.rpc.ChatEnabledPrecondition.toChatEnabledPrecondition(): ChatEnabledPrecondition {
    return ChatEnabledPrecondition(
        status = status.toChatPreconditionStatus()
    )
}

/**
 * Detail order is kept, and any detail status string that matches no reachability value becomes
 * UNKNOWN.
 */
fun com.github.cyvotia.chat.conversation.agent.rpc.ReachabilityPrecondition.toChatReachabilityPrecondition(): ChatReachabilityPrecondition {
    return ChatReachabilityPrecondition(
        status = status.toChatPreconditionStatus(),
        details = details.map { it.toChatReachabilityDetail() }
    )
}

fun com.github.cyvotia.chat.conversation.agent.rpc.ReachabilityDetail.toChatReachabilityDetail(): ChatReachabilityDetail {
    return ChatReachabilityDetail(
        label = label,
        url = url,
        message = message,
        status = ChatReachabilityStatus.fromString(status)
    )
}
