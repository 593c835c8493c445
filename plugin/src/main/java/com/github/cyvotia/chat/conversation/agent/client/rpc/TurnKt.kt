/*
 * Collects Turn values into a read-only list, keeping the order they were passed in.
 */
package com.github.cyvotia.chat.conversation.agent.client.rpc

fun Turns(vararg turns: Turn) = listOf(*turns)
