/*
 * Immutable description of a remote chat agent, plus companion helpers for the at-sign input
 * syntax used to address an agent in chat text.
 */
package com.github.cyvotia.chat.agent

import com.github.cyvotia.chat.agent.avatar.AgentAvatarService
import com.github.cyvotia.chat.agent.avatar.RemoteAgentAvatar
import com.github.cyvotia.chat.agent.avatar.RemoteAgentAvatarService

data class RemoteAgent(val slug: String, val name: String, val description: String, val avatarUrl: String?, val avatar: RemoteAgentAvatar? = null) {

    companion object {

        const val INPUT_PREFIX = '@'

        val avatarService: RemoteAgentAvatarService get() = AgentAvatarService

        fun removeInputPrefix(string: String) = string.removePrefix("$INPUT_PREFIX")

        private const val SLUG = "slug"

        /**
         * Matches an at sign at the very start followed by one or more non-space characters,
         * captured as the slug.
         */
        private val slugFromInputRegex = "^$INPUT_PREFIX(?<$SLUG>\\S+)".toRegex()

        fun slugFromInput(input: String): String? {

            return slugFromInputRegex.find(input.trim())?.run {

                groups[SLUG]?.value
            }
        }
    }
}
