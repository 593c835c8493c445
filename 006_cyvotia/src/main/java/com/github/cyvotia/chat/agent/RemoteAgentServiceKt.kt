/*
 * Looks up a fetched remote agent by slug, or returns null.
 */
@file:JvmName("RemoteAgentServiceKt")

package com.github.cyvotia.chat.agent

fun RemoteAgentService.getRemoteAgentBySlug(slug: String): RemoteAgent? = remoteAgents.firstOrNull { it.slug == slug }
