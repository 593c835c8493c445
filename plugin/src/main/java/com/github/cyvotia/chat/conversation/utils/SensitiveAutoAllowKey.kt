package com.github.cyvotia.chat.conversation.utils

import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest

/**
 * The key under which the user may allow this tool for the rest of the conversation: the
 * conversation id and the tool's name.
 */
fun ToolConfirmationRequest.toSensitiveAutoAllowKey(): String? = "$conversationId:$name"
