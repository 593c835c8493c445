/*
 * Session bus topic fired when the user confirms that a paused agent turn should continue.
 */
package com.github.cyvotia.agent.session.listener

import com.github.cyvotia.agent.messageBus.Topic

interface ContinuationListener {
    fun onContinue()

    companion object {
        @JvmField
        val TOPIC = Topic(ContinuationListener::class.java)
    }
}
