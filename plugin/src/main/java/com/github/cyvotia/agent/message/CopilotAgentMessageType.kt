/*
 * The kind of a message in an agent session: the user's query, the assistant's response, or the
 * welcome message shown in an empty session.
 */
package com.github.cyvotia.agent.message

enum class CopilotAgentMessageType {
    QUERY,
    RESPONSE,
    WELCOME,
}
