/*
 * Prefixes a token, a fresh random UUID by default, with "WDT-".
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import java.util.UUID

fun workDoneToken(token: String = UUID.randomUUID().toString()) = "WDT-$token"
