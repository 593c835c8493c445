package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.CopilotAgentProcessService

/**
 * Top-level shared instance; the agent process service is supplied through a lambda, not a fixed
 * reference.
 */
val fetchService = FetchService { CopilotAgentProcessService.getInstance() }
