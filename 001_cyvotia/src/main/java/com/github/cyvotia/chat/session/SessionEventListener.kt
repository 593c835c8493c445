/*
 * Declares the listener contract for session events, with a companion object that registers its
 * topic.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.platform.utils.TopicRegistrar

interface SessionEventListener {

    companion object : TopicRegistrar<SessionEventListener>(
        "copilot.chat.session",
        SessionEventListener::class.java
    )

    fun onSessionEvent(event: SessionEvent)
}
