/*
 * Keeps an application-wide list of remote chat agents in step with sign-in readiness. At
 * construction it collects the auth readiness flow: each ready value starts a fetch through the
 * agent process, with a timeout and retries, and each not-ready value empties the list. Fetched
 * agents are turned into RemoteAgent objects, and each avatar is cached as it is built. Readers
 * get whichever list was assigned last.
 */
package com.github.cyvotia.chat.agent

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgent
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgentsCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.executeCommandAsync
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.status.CopilotAuthStatusService
import com.github.cyvotia.status.isReady
import com.github.cyvotia.chat.agent.avatar.RemoteAgentAvatarService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds

@Service
class RemoteAgentService(private val coroutineScope: CoroutineScope) {
    private val log = GitHubLogger(this::class.java)
    private val avatarService: RemoteAgentAvatarService = RemoteAgent.avatarService
    var remoteAgents: List<RemoteAgent> = emptyList()
        private set

    init {
        coroutineScope.launch(CoroutineName("AgentService")) {
            // collectLatest cancels a refresh still running, including its retry delay, as soon as
            // a new readiness value arrives.
            CopilotAuthStatusService.getInstance().authReadiness.collectLatest { result ->
                if (result.isReady()) {
                    refreshRemoteAgents()
                } else {
                    remoteAgents = emptyList()
                }
            }
        }
    }

    /**
     * Retries by recursion: with MAX_FETCH_RETRIES at 3, a call that keeps timing out is tried
     * four times, 15 s each with 5 s pauses, then the current list stays as it was.
     */
    private suspend fun refreshRemoteAgents(retry: Int = 0) {
        val agentService = CopilotAgentProcessService.getInstance()
        try {
            val agents = withTimeout(15.seconds) {
                agentService.executeCommandAsync(ConversationAgentsCommand())
            }
            // A null result keeps the previous list.
            agents?.let {
                log.info("Fetched ${agents.size} agents: ${agents.joinToString(prefix = "[", postfix = "]") { it.slug }}")
                remoteAgents = toRemoteAgents(it)
            }
        } catch (_: TimeoutCancellationException) {
            if (retry < MAX_FETCH_RETRIES) {
                log.warn("Fetch agents timed out, retry in 5.seconds...")
                delay(5.seconds)
                refreshRemoteAgents(retry = retry + 1)
            } else {
                log.warn("Fetch agents timed out after $MAX_FETCH_RETRIES retries, giving up.")
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation still ends the coroutine instead of being logged by the
            // generic Exception branch.
            throw e
        } catch (e: Exception) {
            log.warn("Error occurred trying to get agents", e)
        }
    }

    private fun toRemoteAgents(agents: Array<ConversationAgent>): List<RemoteAgent> =
        agents.map { agent -> toRemoteAgent(agent) }

    /**
     * Avatars are cached agent by agent during mapping, before remoteAgents is reassigned.
     */
    private fun toRemoteAgent(agent: ConversationAgent): RemoteAgent =
        RemoteAgent(agent.slug, agent.name, agent.description, agent.avatarUrl)
            .also { avatarService.cacheAvatar(it) }

    companion object {
        private const val MAX_FETCH_RETRIES = 3

        @JvmStatic
        fun getInstance(): RemoteAgentService = application.service<RemoteAgentService>()
    }
}
