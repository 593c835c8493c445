/*
 * Keeps a list of remote chat agents that is refreshed in the background while Copilot
 * authentication is ready. Startup subscribes to auth status changes. A ready status starts one
 * polling coroutine, which fetches agents, converts them, caches their avatars and swaps in the
 * new list. Any other status cancels it. Callers read the last successful list, which is empty
 * until the first fetch succeeds.
 */
package com.github.cyvotia.chat.agent

import com.github.cyvotia.chat.agent.avatar.RemoteAgentAvatarService
import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgent
import com.github.cyvotia.platform.utils.isSuccess
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.status.isReady
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.github.cyvotia.util.CoroutineScope
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object AgentService : RemoteAgentService {
    private val scope = CoroutineScope("AgentService")
    private val log = GitHubLogger(AgentService::class.java)
    private val conversationClient: CopilotAgentConversationClient = CopilotAgentConversationClient()
    private val avatarService: RemoteAgentAvatarService = RemoteAgent.avatarService

    /**
     * Replaced as a whole only after a successful fetch, so a failed or timed-out poll keeps the
     * previous list.
     */
    @Volatile
    private var cachedRemoteAgents: List<RemoteAgent> = listOf()

    init {
        startRemoteAgentUpdater()
    }

    override fun getRemoteAgents(): List<RemoteAgent> = cachedRemoteAgents

    private fun startRemoteAgentUpdater() {
        var refreshJob: Job? = null

        subscribeToCopilotAuthStatus { status ->
            if (status.isReady()) {
                // Repeated ready notifications are serialized here, so at most one polling job
                // runs at a time.
                synchronized(this) {
                    if (refreshJob?.isActive != true) {
                        // Poll for agents once a minute while the auth status stays ready
                        refreshJob = scope.launch(Dispatchers.Default) {
                            while (isActive) {
                                refreshRemoteAgents()
                                delay(1.minutes)
                            }
                        }
                    }
                }
            } else {
                // Cancelling makes the job inactive, so the check at the next ready status
                // launches a fresh poller.
                refreshJob?.cancel()
            }
        }
    }

    private fun refreshRemoteAgents(timeout: Duration = 15.seconds) {
        try {
            val promise = conversationClient.agents()
            // Waits on the calling coroutine's thread for up to the timeout in milliseconds, for
            // example 15000 for the default 15 seconds.
            val agents = promise.blockingGet(timeout.inWholeMilliseconds.toInt())
            if (promise.isSuccess && agents != null) {
                cachedRemoteAgents = agents.toRemoteAgents()
            }
        } catch (t: Throwable) {
            // Errors are logged and swallowed, so the polling loop carries on and retries on the
            // next tick.
            log.warn("Error occurred trying to get agents", t)
        }
    }

    private fun Array<ConversationAgent>.toRemoteAgents(): List<RemoteAgent> = map { it.toRemoteAgent() }

    private fun ConversationAgent.toRemoteAgent(): RemoteAgent {
        val agent = RemoteAgent(slug, name, description, avatarUrl)
        // Caching happens during conversion, so every listed agent has had its avatar registered.
        avatarService.cacheAvatar(agent)
        return agent
    }
}
