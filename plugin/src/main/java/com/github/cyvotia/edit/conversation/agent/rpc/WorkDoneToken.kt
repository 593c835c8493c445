/*
 * Makes work-done tokens: "WDT-" plus the given string, or a random UUID.
 */
package com.github.cyvotia.edit.conversation.agent.rpc

import java.util.UUID

fun workDoneToken(token: String = UUID.randomUUID().toString()) ="WDT-" + token
