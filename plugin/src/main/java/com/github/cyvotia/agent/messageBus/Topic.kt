/*
 * A topic of a session's own CopilotMessageBus: it names the listener interface whose calls the
 * bus forwards to the subscribed handlers. Topics are singletons kept in the listeners' companions
 * and compared by identity.
 */
package com.github.cyvotia.agent.messageBus

class Topic<L : Any>(val listenerClass: Class<L>) {
    override fun toString(): String = "Topic(${listenerClass.name})"
}
