package com.github.cyvotia.chat.inline.status

/**
 * Provides access to the inline chat status service.
 */
internal object InlineChatStatusServiceProvider {

    private var instance: InlineChatStatusService? = null

    /**
     * Creates the instance on first call. The lock makes concurrent first callers share one
     * instance.
     */
    fun get() = synchronized(this)  {
        instance ?: InlineStatusService().also { instance = it }
    }
}
