/*
 * Receives the events a conversation service converts from the agent's progress. One call may
 * carry several events, in the order they happened.
 */
package com.github.cyvotia.agent.conversation

fun interface ConversationProgressHandler<T> {
    fun on(events: List<T>)
}

/**
 * Joins several handlers into one that passes each batch of events to every handler in list order.
 */
fun <T> List<ConversationProgressHandler<T>>.merge(): ConversationProgressHandler<T> {
    val handlers = toList()
    return ConversationProgressHandler { events -> handlers.forEach { it.on(events) } }
}
