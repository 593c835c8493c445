package com.github.cyvotia.status

/** A subscription to sign-in status changes; [unsubscribe] ends it. */
fun interface CopilotAuthStatusSubscription {
    fun unsubscribe()
}
