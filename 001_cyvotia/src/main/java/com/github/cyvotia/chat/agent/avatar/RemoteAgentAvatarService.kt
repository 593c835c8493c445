/*
 * Looks up an agent's avatar by slug and image URL, optionally forcing a refresh.
 */
package com.github.cyvotia.chat.agent.avatar

interface RemoteAgentAvatarService {

    fun getAvatar(
        agentSlug: String,
        avatarUrl: String,
        forceUpdate: Boolean = false,
    ): RemoteAgentAvatar
}
