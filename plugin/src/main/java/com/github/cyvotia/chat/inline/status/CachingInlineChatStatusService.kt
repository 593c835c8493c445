package com.github.cyvotia.chat.inline.status

/**
 * Answers inline chat status questions from a cache kept up to date by status events, so the
 * answers cost no calls (for example while painting gutter icons).
 */
interface CachingInlineChatStatusService {
    fun isEnabledForFile(fileUri: String): Boolean

    fun isGloballyEnabled(): Boolean

    fun onGloballyDisabled(subscriber: () -> Unit): InlineChatStatusSubscription

    companion object {
        private var instance: CachingInlineChatStatusService? = null

        /**
         * The shared instance, created on first use.
         */
        operator fun invoke(): CachingInlineChatStatusService = synchronized(this) {
            instance ?: CachingStatusService().also { instance = it }
        }

        /**
         * Creates the shared instance now, so open files are tracked from the start.
         */
        fun init() {
            invoke()
        }
    }
}
