/*
 * Caches one avatar per agent slug in a concurrent map. The first agent cached for a slug wins,
 * and unknown slugs return null.
 */
package com.github.cyvotia.chat.agent.avatar

import com.github.cyvotia.chat.agent.RemoteAgent
import java.util.concurrent.ConcurrentHashMap

object AgentAvatarService : RemoteAgentAvatarService {
    private val avatars: MutableMap<String, CachedAvatar> = ConcurrentHashMap()

    override fun cacheAvatar(agent: RemoteAgent) {
        avatars.putIfAbsent(agent.slug, CachedAvatar(agent))
    }

    override fun getAvatar(agentSlug: String): RemoteAgentAvatar? = avatars[agentSlug]?.get()
}
