package com.github.cyvotia.chat.agent

/** The remote chat agents the signed-in user can address by slug. */
interface RemoteAgentService {
    fun getRemoteAgents(): List<RemoteAgent>
}
