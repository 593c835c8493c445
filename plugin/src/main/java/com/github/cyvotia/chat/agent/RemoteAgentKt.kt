/*
 * Helpers that build agent lists and render an agent as its chat input text, so an agent with slug
 * "helper" becomes "@helper".
 */
@file:JvmName("RemoteAgentKt")

package com.github.cyvotia.chat.agent

fun RemoteAgents(vararg agents: RemoteAgent) = listOf(*agents)

val RemoteAgent.asInput
    get() = "${RemoteAgent.INPUT_PREFIX}$slug"
