/*
 * Holds one reachability check result: its label, URL, message and parsed status.
 */
package com.github.cyvotia.chat.precondition

data class ChatReachabilityDetail(
    val label: String,
    val url: String,
    val message: String,
    val status: ChatReachabilityStatus
)
