package com.github.cyvotia.chat.inline.status

/**
 * Whether inline chat is available: globally (signed in, feature flag on, chat preconditions met)
 * and for a particular file (not content excluded).
 */
interface InlineChatStatusService {
    /**
     * Runs [block] only when inline chat is enabled for the file.
     */
    fun ifEnabledForFile(fileUri: String, block: () -> Unit)

    fun onGloballyEnabled(subscriber: () -> Unit): InlineChatStatusSubscription

    fun onGloballyDisabled(subscriber: () -> Unit): InlineChatStatusSubscription

    companion object {
        /**
         * The shared instance; every caller sees the same subscriptions.
         */
        operator fun invoke(): InlineChatStatusService = InlineChatStatusServiceProvider.get()

        /**
         * Creates the shared instance now, so it starts listening for status changes early.
         */
        fun init() {
            InlineChatStatusServiceProvider.get()
        }
    }
}
