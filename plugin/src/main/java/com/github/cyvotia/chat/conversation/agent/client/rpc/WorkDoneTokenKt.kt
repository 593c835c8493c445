/*
 * Adds the WDT- prefix to a token, which by default is a new random UUID on each call.
 */
package com.github.cyvotia.chat.conversation.agent.client.rpc

import java.util.UUID

fun workDoneToken(token: String = UUID.randomUUID().toString()) = "WDT-" + token
