/*
 * Exposes the singleton agent service through its interface and looks an agent up by exact slug.
 * Each lookup triggers a refresh and returns null when no agent matches.
 */
@file:JvmName("RemoteAgentServiceKt")

package com.github.cyvotia.chat.agent

fun RemoteAgentService() = AgentService as RemoteAgentService

fun RemoteAgentService.getRemoteAgentBySlug(slug: String) = getRemoteAgents().firstOrNull { it.slug == slug }
