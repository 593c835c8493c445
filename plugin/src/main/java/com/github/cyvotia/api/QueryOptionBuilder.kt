package com.github.cyvotia.api

import com.intellij.openapi.vfs.VirtualFile

class QueryOptionBuilder {
    /**
     * Keys compare by identity, so each key holds one value and a later call for the same key
     * replaces the earlier one.
     */
    private val options: MutableMap<QueryOptionKey<*>, Any> = mutableMapOf()

    @Suppress("UNCHECKED_CAST")
    internal operator fun <TOption> get(key: QueryOptionKey<TOption>): TOption? =
        options[key] as? TOption

    internal operator fun <TOption: Any> set(key: QueryOptionKey<TOption>, value: TOption) {
        options[key] = value
    }

    /**
     * Copies the map, so builder calls made after build do not change the returned option.
     */
    internal fun build(): QueryOption = QueryOption(options.toMap())

    /**
     * Start a new session.
     */
    fun withNewSession() {
        // All three session methods write the same key, so only the last one called takes effect.
        this[QueryOptionKey.sessionId] = SessionIdOption.NewSession
    }

    /**
     * Use the current session.
     */
    fun withCurrentSession() {
        this[QueryOptionKey.sessionId] = SessionIdOption.CurrentSession
    }

    /**
     * Use the specified session.
     */
    fun withExistingSession(sessionId: String) {
        this[QueryOptionKey.sessionId] = SessionIdOption.ExistingSession(sessionId)
    }

    /**
     * You can get the session id by setting a receiver.
     */
    fun withSessionIdReceiver(receiver: (sessionId: String) -> Unit) {
        this[QueryOptionKey.sessionIdReceiver] = receiver
    }

    /**
     * Show the welcome message.
     */
    fun showWelcomeMessage() {
        this[QueryOptionKey.welcomeMessage] = WelcomeMessageOption.Show
    }

    /**
     * Hide the welcome message.
     */
    fun hideWelcomeMessage() {
        this[QueryOptionKey.welcomeMessage] = WelcomeMessageOption.Hide
    }

    /**
     * Set the user input query.
     */
    fun withInput(input: String) {
        this[QueryOptionKey.input] = input
    }

    /**
     * Replace the context files with the specified files.
     */
    fun replaceContextFiles(files: List<VirtualFile>) {
        this[QueryOptionKey.contextFiles] = files
    }

    /**
     * Append the files to the context files.
     */
    fun withContextFiles(vararg files: VirtualFile) {
        // Appends to whatever replaceContextFiles or earlier calls stored; for example, [a] then
        // withContextFiles(b, c) gives [a, b, c]. Duplicates are kept.
        val current = this[QueryOptionKey.contextFiles] ?: emptyList()
        this[QueryOptionKey.contextFiles] = current + files
    }

    private fun withChatMode(mode: ChatModeEnum) {
        this[QueryOptionKey.chatMode] = mode
    }

    /**
     * Set the chat mode to Ask.
     */
    fun withAskMode() {
        withChatMode(ChatModeEnum.Ask)
    }

    /**
     * Set the chat mode to Agent.
     */
    fun withAgentMode() {
        withChatMode(ChatModeEnum.Agent)
    }

    /**
     * Set the model to be used for the session.
     */
    fun withModel(model: String) {
        this[QueryOptionKey.model] = model
    }

    /**
     * Add a callback that will be invoked when the session is completed.
     */
    fun onComplete(listener: () -> Unit) {
        // One QueryCallback is created on first use and shared, so each onComplete, onError or
        // onCancel adds a listener instead of replacing earlier ones.
        val callback =
            this[QueryOptionKey.callback] ?: QueryCallback().also { this[QueryOptionKey.callback] = it }
        callback.registerOnComplete(listener)
    }

    /**
     * Add a callback that will be invoked when an error occurs during the session.
     */
    fun onError(listener: (copilotError: String?, copilotErrorCode: Int?, errorCodePrefix: String?, httpResponseBody: String?, errorMsgFromServer: String?) -> Unit) {
        val callback =
            this[QueryOptionKey.callback] ?: QueryCallback().also { this[QueryOptionKey.callback] = it }
        callback.registerOnError(listener)
    }

    /**
     * Add a callback that will be invoked when the session is cancelled.
     */
    fun onCancel(listener: () -> Unit) {
        val callback =
            this[QueryOptionKey.callback] ?: QueryCallback().also { this[QueryOptionKey.callback] = it }
        callback.registerOnCancel(listener)
    }
}
