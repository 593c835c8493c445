package com.github.cyvotia.agent.session

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.message.contentRender.LoadingIndicatorState

/** The loading states of an agent response: before the first reply, while tools run or not, and done. */
enum class CopilotAgentLoadingState(override val isLoading: Boolean) : LoadingIndicatorState {
    Initial(true),
    NoRunningAgentToolCalls(true),
    HasRunningAgentToolCalls(true),
    Completed(false),
    ;

    override val text: String get() = CopilotBundle["copilot.chat.message.waiting.text"]
}
