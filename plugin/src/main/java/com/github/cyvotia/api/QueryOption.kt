/*
 * Read-only view over the map that QueryOptionBuilder produces, read by CopilotChatServiceImpl.
 * Every getter casts with as?, so a missing entry or one of the wrong type falls back to a
 * default: current session, shown welcome message, no context files, Ask mode, a fresh
 * QueryCallback, or null.
 */
package com.github.cyvotia.api

import com.intellij.openapi.vfs.VirtualFile

class QueryOption(private val options: Map<QueryOptionKey<*>, Any?>) {
    val sessionIdOption: SessionIdOption
        get() = options[QueryOptionKey.sessionId] as? SessionIdOption ?: SessionIdOption.CurrentSession

    /**
     * At runtime the cast only checks that the value is a one-argument function, because its
     * parameter types are erased.
     */
    @Suppress("UNCHECKED_CAST")
    val sessionIdReceiver: ((String) -> Unit)?
        get() = options[QueryOptionKey.sessionIdReceiver] as? ((String) -> Unit)

    val welcomeMessageOption: WelcomeMessageOption
        get() = options[QueryOptionKey.welcomeMessage] as? WelcomeMessageOption ?: WelcomeMessageOption.Show

    val input: String?
        get() = options[QueryOptionKey.input] as? String

    @Suppress("UNCHECKED_CAST")
    val contextFiles: List<VirtualFile>
        get() = options[QueryOptionKey.contextFiles] as? List<VirtualFile> ?: emptyList()

    val chatMode: ChatModeEnum
        get() = options[QueryOptionKey.chatMode] as? ChatModeEnum ?: ChatModeEnum.Ask

    val model: String?
        get() = options[QueryOptionKey.model] as? String

    /**
     * A new QueryCallback is created on each read when none is stored.
     */
    val callback: QueryCallback
        get() = options[QueryOptionKey.callback] as? QueryCallback ?: QueryCallback()
}
