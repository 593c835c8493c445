/*
 * Value-compared holder for a single Int offset.
 */
package com.github.cyvotia.chat.inline

data class SuspendedInlineChatState(val offset: Int)
