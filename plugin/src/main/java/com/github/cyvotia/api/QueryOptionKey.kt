/*
 * Typed keys under which QueryOptionBuilder stores option values, where each key's type parameter
 * fixes the type of its value. The private constructor means the only keys are the ones in the
 * companion. The class does not override equals, so each key matches only itself in the map.
 */
package com.github.cyvotia.api

import com.intellij.openapi.vfs.VirtualFile

/**
 * Available options for making a query.
 */
class QueryOptionKey<TOption> private constructor() {
    companion object {
        @JvmStatic
        val sessionId: QueryOptionKey<SessionIdOption> = QueryOptionKey()

        /**
         * Receives the session id.
         */
        @JvmStatic
        val sessionIdReceiver: QueryOptionKey<(String) -> Unit> = QueryOptionKey()
        @JvmStatic
        val welcomeMessage: QueryOptionKey<WelcomeMessageOption> = QueryOptionKey()
        @JvmStatic
        val input: QueryOptionKey<String> = QueryOptionKey()
        @JvmStatic
        val contextFiles: QueryOptionKey<List<VirtualFile>> = QueryOptionKey()
        @JvmStatic
        val chatMode: QueryOptionKey<ChatModeEnum> = QueryOptionKey()
        @JvmStatic
        val model: QueryOptionKey<String> = QueryOptionKey()
        /**
         * One QueryCallback is stored under this key and gathers every listener added through
         * onComplete, onError and onCancel.
         */
        @JvmStatic
        val callback: QueryOptionKey<QueryCallback> = QueryOptionKey()
    }
}
