/*
 * Derives chat-enabled and reachable flags from whether each sub-check's status is OK; any other
 * status, UNKNOWN included, reads as false.
 */
@file:JvmName("ChatPreconditionsKt")

package com.github.cyvotia.chat.precondition

val ChatPreconditions.isChatEnabled: Boolean get() = chatEnabled.status.isOk()

val ChatPreconditions.isReachable: Boolean get() = reachability.status.isOk()

@JvmName("isChatEnabledFor")
fun isChatEnabled(preconditions: ChatPreconditions): Boolean = preconditions.isChatEnabled
