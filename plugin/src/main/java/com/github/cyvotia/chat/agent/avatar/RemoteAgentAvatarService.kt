/*
 * Keeps the avatars of the remote agents: cached when the agents are listed, looked up by slug.
 */
package com.github.cyvotia.chat.agent.avatar

import com.github.cyvotia.chat.agent.RemoteAgent

interface RemoteAgentAvatarService {

    fun cacheAvatar(agent: RemoteAgent)

    fun getAvatar(agentSlug: String): RemoteAgentAvatar?
}
