/*
 * Session bus topic fired from a response (for example the retry link of an error) to send the
 * session's last request again.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.messageBus.Topic

interface SessionEventListener {
    fun onRetryLastRequest()

    companion object {
        @JvmField
        val TOPIC = Topic(SessionEventListener::class.java)
    }
}
