/*
 * Tells whether a message type is the assistant's response; only RESPONSE does.
 */
package com.github.cyvotia.agent.message

fun CopilotAgentMessageType.isResponse(): Boolean = this == CopilotAgentMessageType.RESPONSE
