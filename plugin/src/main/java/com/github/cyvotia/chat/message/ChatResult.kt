/*
 * Outcome record holding a status type, a value and a request id.
 */
package com.github.cyvotia.chat.message

data class ChatResult(val type: ChatResultType, val value: String, val requestId: String)
