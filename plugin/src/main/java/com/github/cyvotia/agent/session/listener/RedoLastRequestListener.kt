/*
 * Session bus topic fired by the redo action to bring back the last request that a restore to a
 * checkpoint removed.
 */
package com.github.cyvotia.agent.session.listener

import com.github.cyvotia.agent.messageBus.Topic

interface RedoLastRequestListener {
    fun onRedoLastRequest()

    companion object {
        @JvmField
        val TOPIC = Topic(RedoLastRequestListener::class.java)
    }
}
