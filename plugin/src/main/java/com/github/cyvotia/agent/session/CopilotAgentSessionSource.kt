/*
 * Where an agent session was started: the tool window panel or inline chat in the editor. The
 * rpcValue string is what the agent receives as the conversation source.
 */
package com.github.cyvotia.agent.session

enum class CopilotAgentSessionSource(val rpcValue: String) {
    PANEL("panel"),
    INLINE("inline"),
    ;
}
